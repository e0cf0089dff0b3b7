/*
 * Stand-in for MPAndroidChart, written for this project: the chart's description, which the
 * callers only switch off.
 */
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
