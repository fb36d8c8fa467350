/*
 * Keeps the latest spectrum and its computed result in one lazily created instance, so other
 * screens can read what the last scan produced.
 */
package com.example.par.modules.main.datacache;

import com.example.par.modules.main.view.StandardTabFragment;

public class ScanDataCache {

    private static ScanDataCache instance;

    private int[] latestSpectrum;
    private StandardTabFragment.ProResult latestResult;

    private ScanDataCache() {
    }

    public static ScanDataCache get() {
        if (instance == null) {
            instance = new ScanDataCache();
        }
        return instance;
    }

    /**
     * 更新最新数据
     */
    public void update(int[] spectrum, StandardTabFragment.ProResult result) {
        // Both are stored by reference with no copy, so later changes to the array show through
        // getLatestSpectrum.
        this.latestSpectrum = spectrum;
        this.latestResult = result;
    }

    public int[] getLatestSpectrum() {
        return latestSpectrum;
    }

    public StandardTabFragment.ProResult getLatestResult() {
        return latestResult;
    }

    /**
     * Returns 0 before any update, or when the last update passed a null result. Otherwise it
     * returns spec_per of the last result.
     */
    public float getLatestSpecPer() {
        if (latestResult == null) {
            return 0f;
        }
        return latestResult.spec_per;
    }
}
