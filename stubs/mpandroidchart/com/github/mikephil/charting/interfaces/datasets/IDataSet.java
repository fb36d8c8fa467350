package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: what the
 * chart reads of any data set.
 */
public interface IDataSet {

    boolean isVisible();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /**
     * The entry nearest xValue; among entries as near, the one nearest closestToY unless that is
     * NaN. Null when the set is empty.
     */
    Entry getEntryForXValue(float xValue, float closestToY);

    /** The Y axis whose range the set is drawn against. */
    YAxis.AxisDependency getAxisDependency();

    int getColor();

    boolean isHighlightEnabled();

    boolean isDrawValuesEnabled();
}
