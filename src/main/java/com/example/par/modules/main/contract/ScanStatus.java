/*
 * Shares whether a scan is running as one process-wide LiveData, starting at false. The home
 * screen reads it to label its button and to choose between starting and stopping the scan
 * service.
 */
package com.example.par.modules.main.contract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class ScanStatus {

    private static final MutableLiveData<Boolean> scanning =
            new MutableLiveData<>(false);

    private ScanStatus() {}

    public static LiveData<Boolean> get() {
        return scanning;
    }

    public static void set(boolean value) {
        scanning.postValue(value);   // 后台线程安全
    }
}
