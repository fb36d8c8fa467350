package com.github.mikephil.charting.components;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: the
 * chart's X axis, with its labels over or under the content.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
