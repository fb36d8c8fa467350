package com.github.mikephil.charting.components;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: a Y axis
 * on the left or right of the content. A range taken from the data leaves a tenth of it free
 * over the highest value.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    private static final float SPACE_TOP = 0.1f;

    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        super.calculate(dataMin, dataMax);
        // MPAndroidChart also leaves such space below; this does not.
        if (!mCustomAxisMax) mAxisMaximum += (mAxisMaximum - mAxisMinimum) * SPACE_TOP;
    }
}
