package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: turns an
 * axis value into its label text. Subclasses override getAxisLabel.
 */
public class ValueFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("0.##");

    /** The value with at most two decimals; axis is the axis being labelled, or null. */
    public String getAxisLabel(float value, AxisBase axis) {
        // MPAndroidChart gives String.valueOf(value), "1.0" where this gives "1".
        return mFormat.format(value);
    }
}
