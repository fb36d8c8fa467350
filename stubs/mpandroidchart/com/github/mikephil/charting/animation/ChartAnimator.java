package com.github.mikephil.charting.animation;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: the
 * chart's animator, which the chart hands to its renderer. No caller animates the chart, so it
 * holds nothing.
 */
public class ChartAnimator {
}
