package com.github.mikephil.charting.utils;

import android.content.res.Resources;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: unit
 * conversion for the chart's sizes.
 */
public final class Utils {

    private Utils() {
    }

    /** Converts density-independent pixels to pixels at the display's density. */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
