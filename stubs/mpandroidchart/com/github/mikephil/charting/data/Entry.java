package com.github.mikephil.charting.data;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: one
 * point of a data set.
 */
public class Entry {

    private final float mX;
    private float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }
}
