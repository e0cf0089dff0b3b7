/*
 * Stand-in for MPAndroidChart, written for this project: a point (icon offset of a data set).
 */
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
