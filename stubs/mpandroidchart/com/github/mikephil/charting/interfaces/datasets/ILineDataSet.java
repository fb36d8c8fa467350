package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.LineDataSet;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: what the
 * line renderer reads of a line data set.
 */
public interface ILineDataSet extends IDataSet {

    LineDataSet.Mode getMode();

    /** The line's width in dp. */
    float getLineWidth();

    boolean isDrawCirclesEnabled();

    int getHighLightColor();

    boolean isVerticalHighlightIndicatorEnabled();

    boolean isHorizontalHighlightIndicatorEnabled();
}
