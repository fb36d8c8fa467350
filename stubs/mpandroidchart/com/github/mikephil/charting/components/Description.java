package com.github.mikephil.charting.components;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: the
 * chart's description label. No caller gives it a text, so this replacement draws none and keeps
 * only the enabled flag that the callers set.
 */
public class Description extends ComponentBase {
}
