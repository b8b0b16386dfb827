// Stand-in for MPAndroidChart's MPPointF: a pooled pixel point.
package com.github.mikephil.charting.utils;

import java.util.ArrayDeque;

public class MPPointF {
    private static final ArrayDeque<MPPointF> pool = new ArrayDeque<>();
    public float x;
    public float y;

    public static MPPointF getInstance(float x, float y) {
        MPPointF point = pool.poll();
        if (point == null)
            point = new MPPointF();
        point.x = x;
        point.y = y;
        return point;
    }

    /** Gives a point back to the pool; it must not be used afterwards. */
    public static void recycleInstance(MPPointF instance) {
        if (instance != null && pool.size() < 16)
            pool.push(instance);
    }

    @Override
    public String toString() {
        return "MPPointF(" + x + ", " + y + ")";
    }
}
