package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: an
 * axis's range, its label values and their texts, and the style of its line and grid lines.
 */
public abstract class AxisBase extends ComponentBase {

    /** The label values that computeEntries found last. */
    public float[] mEntries = new float[0];

    protected ValueFormatter mValueFormatter = new ValueFormatter();
    protected int mAxisLineColor = Color.GRAY;
    protected int mGridColor = Color.GRAY;
    protected float mGridLineWidth = 1f;
    protected boolean mDrawGridLines = true;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;
    protected int mLabelCount = 6;
    protected boolean mForceLabels = false;
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    protected float mAxisMinimum = 0f;
    protected float mAxisMaximum = 0f;

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    /** The grid lines' width in dp. */
    public void setGridLineWidth(float width) {
        mGridLineWidth = width;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    /** The least distance between two labels, in values, while granularity is enabled. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    /**
     * About this many labels on round values; when forced, exactly this many, evenly spread from
     * the axis minimum to its maximum.
     */
    public void setLabelCount(int count, boolean force) {
        // The count is kept as given; MPAndroidChart clamps it to 2..25.
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter == null ? new ValueFormatter() : formatter;
    }

    /** Fixes the minimum; the data no longer sets it until resetAxisMinimum. */
    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    /** Fixes the maximum; the data no longer sets it until resetAxisMaximum. */
    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public void resetAxisMinimum() {
        mCustomAxisMin = false;
    }

    public void resetAxisMaximum() {
        mCustomAxisMax = false;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /**
     * Takes the range from the data's, but keeps a minimum or maximum fixed by hand. An empty or
     * reversed range is widened to one unit, so that values can be mapped to pixels.
     */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomAxisMin) mAxisMinimum = dataMin;
        if (!mCustomAxisMax) mAxisMaximum = dataMax;
        // MPAndroidChart grows only an empty range, by one on each side, and keeps a reversed one.
        if (mAxisMaximum <= mAxisMinimum) {
            if (mCustomAxisMax && !mCustomAxisMin) mAxisMinimum = mAxisMaximum - 1f;
            else mAxisMaximum = mAxisMinimum + 1f;
        }
    }

    /**
     * Finds the label values from..to. Unforced labels sit on multiples of the round step (1, 2
     * or 5 times a power of ten, at least the granularity when it is enabled) nearest the range
     * over the label count.
     */
    public void computeEntries(float from, float to) {
        double range = (double) to - from;
        if (range <= 0 || mLabelCount < 1) {
            mEntries = new float[0];
            return;
        }
        if (mForceLabels) {
            int count = Math.max(2, mLabelCount);
            mEntries = new float[count];
            for (int i = 0; i < count; i++) mEntries[i] = (float) (from + range * i / (count - 1));
            return;
        }
        double raw = range / mLabelCount;
        if (mGranularityEnabled) raw = Math.max(raw, mGranularity);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude;
        for (double factor : new double[]{2, 5, 10}) {
            if (Math.abs(factor * magnitude - raw) < Math.abs(step - raw)) step = factor * magnitude;
        }
        if (mGranularityEnabled) step = Math.max(step, mGranularity);
        double first = Math.ceil(from / step) * step;
        int count = Math.max(0, (int) Math.floor((to - first) / step + 1e-6) + 1);
        mEntries = new float[count];
        for (int i = 0; i < count; i++) {
            double value = first + i * step;
            // A rounding crumb next to zero would be labelled "-0".
            mEntries[i] = Math.abs(value) < step * 1e-6 ? 0f : (float) value;
        }
    }

    /** The text of the label at this index of mEntries, from the value formatter. */
    public String getFormattedLabel(int index) {
        // An index outside mEntries throws here; MPAndroidChart returns an empty string.
        return mValueFormatter.getAxisLabel(mEntries[index], this);
    }
}
