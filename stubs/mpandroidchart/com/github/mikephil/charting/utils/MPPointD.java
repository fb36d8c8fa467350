package com.github.mikephil.charting.utils;

import java.util.ArrayDeque;

/**
 * Small replacement of MPAndroidChart's API, written for this project from its callers: a point
 * in pixels or chart values, taken from a small pool and handed back with recycleInstance. The
 * chart uses it on the main thread only.
 */
public class MPPointD {

    private static final int POOL_SIZE = 64;
    private static final ArrayDeque<MPPointD> POOL = new ArrayDeque<>();

    public double x;
    public double y;

    private MPPointD() {
    }

    public static MPPointD getInstance(double x, double y) {
        MPPointD point = POOL.poll();
        if (point == null) point = new MPPointD();
        point.x = x;
        point.y = y;
        return point;
    }

    /** Hands the point back to the pool; it is not to be read after this. */
    public static void recycleInstance(MPPointD point) {
        if (point != null && POOL.size() < POOL_SIZE) POOL.push(point);
    }
}
