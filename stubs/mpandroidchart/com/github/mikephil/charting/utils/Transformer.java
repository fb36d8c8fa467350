package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: maps
 * chart values to pixels of the content rectangle and back, for one Y axis and the visible X
 * range.
 */
public class Transformer {

    protected final ViewPortHandler mViewPortHandler;
    private double mXMin;
    private double mXRange = 1;
    private double mYMin;
    private double mYRange = 1;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /**
     * Maps xMin..xMin + xRange onto the content's width, left to right, and yMin..yMin + yRange
     * onto its height, bottom to top.
     */
    public void prepare(float xMin, float xRange, float yMin, float yRange) {
        mXMin = xMin;
        mXRange = xRange;
        mYMin = yMin;
        mYRange = yRange;
    }

    /** The pixel of the values (x, y), from the pool: hand it back with recycleInstance. */
    public MPPointD getPixelForValues(float x, float y) {
        RectF r = mViewPortHandler.getContentRect();
        return MPPointD.getInstance(r.left + (x - mXMin) / mXRange * r.width(),
                r.bottom - (y - mYMin) / mYRange * r.height());
    }

    /** The values at the pixel (x, y), from the pool: hand it back with recycleInstance. */
    public MPPointD getValuesByTouchPoint(float x, float y) {
        RectF r = mViewPortHandler.getContentRect();
        return MPPointD.getInstance(mXMin + (x - r.left) / r.width() * mXRange,
                mYMin + (r.bottom - y) / r.height() * mYRange);
    }
}
