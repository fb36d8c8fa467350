/*
 * Holds two process-wide values for UI code to observe: whether a cycle is running and an
 * integration time in milliseconds, starting at false and 0. Both setters post, so any thread may
 * call them.
 */
package com.example.par.modules.main.contract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class CycleStatus {

    private static final MutableLiveData<Boolean> cycling =
            new MutableLiveData<>(false);
    
    private static final MutableLiveData<Integer> integrationTime = new MutableLiveData<>(0);

    private CycleStatus() {}

    public static LiveData<Boolean> get() {
        return cycling;
    }

    public static void set(boolean value) {
        cycling.postValue(value);   // 后台线程安全
    }
    
    /**
     * Reads the value directly, so a value posted but not yet delivered on the main thread is not
     * seen. Null is returned as 0.
     */
    public static int getIntegrationTimeValue() {
        Integer v = integrationTime.getValue();
        return v == null ? 0 : v;
    }

    public static void setIntegrationTime(int ms) {
        integrationTime.postValue(ms);
    }

}
