/*
 * Holds the latest value per key in a LiveData map for observers such as the Pro tab. updateValue
 * copies the map, adds the key and publishes the copy, so each emission is a new map instance.
 */
package com.example.par.modules.main.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.Map;

public class ProViewModel extends ViewModel {
    private final MutableLiveData<Map<String, String>> dataMap = new MutableLiveData<>(new HashMap<>());

    public void updateValue(String key, String value) {
        Map<String, String> current = new HashMap<>(dataMap.getValue());
        current.put(key, value);
        dataMap.setValue(current);
    }

    public LiveData<Map<String, String>> getData() {
        return dataMap;
    }

    public Map<String, String> getAllValues() {
        return dataMap.getValue();
    }
}
