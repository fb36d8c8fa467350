/*
 * Carries each new spectrum with its parsed parameters to observers as one Result. post can run on
 * any thread, and several quick posts may reach main-thread observers as only the latest one.
 */
package com.example.par.modules.main.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.example.par.utils.Parse.SpectrumParser;

public class ScanLiveData {
    /**
     * Pairs a spectrum with its params so observers receive both in a single value. The array is
     * held by reference.
     */
    public static class Result {
        public final int[] spectrum;
        public final SpectrumParser.Params params;
        public Result(int[] spectrum, SpectrumParser.Params params) {
            this.spectrum = spectrum;
            this.params = params;
        }
    }
    
    private static final MutableLiveData<Result> liveData = new MutableLiveData<>();

    public static LiveData<Result> get() { return liveData; }

    public static void post(int[] spectrum, SpectrumParser.Params params) {
        liveData.postValue(new Result(spectrum, params));
    }
   
}
