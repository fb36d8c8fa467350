/*
 * Publishes whether the PAR device is initialised and the address of the BLE device through one
 * shared instance. Setters post, so any thread may call them, and screens observe the values as
 * LiveData.
 */
package com.example.par.modules.main.contract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class DeviceStatus {
    public enum SourceType { USB, BLE }
    private static final DeviceStatus INSTANCE = new DeviceStatus();

    private final MutableLiveData<Boolean> parInitialised =
            new MutableLiveData<>(false);

    /**
     * Null means no BLE device. MainActivity takes null as "not BLE", and HomeFragment also treats
     * an empty string that way.
     */
    private final MutableLiveData<String> bleDeviceAddress = new MutableLiveData<>(null);
    private DeviceStatus() { }

    public static DeviceStatus get() {
        return INSTANCE;
    }

    /** PAR 设备是否已连接并初始化完成（供给 UI 观察） */
    public LiveData<Boolean> getParInitialised() {
        return parInitialised;
    }

    /** 后台线程安全地更新 */
    public void setParInitialised(boolean value) {
        parInitialised.postValue(value);
    }

    public LiveData<String> getBleDeviceAddress() { return bleDeviceAddress; }
    public void setBleDeviceAddress(String value) { bleDeviceAddress.postValue(value); }
    /**
     * Gives the last delivered address. A value posted but not yet dispatched on the main thread
     * is not seen here.
     */
    public String getBleDeviceAddressValue() { return bleDeviceAddress.getValue(); }
}
