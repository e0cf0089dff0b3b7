/*
 * Stand-in for MPAndroidChart, written for this project: colour palettes for the slices.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /**
     * These palettes and getHoloBlue are close to the library's colours but not equal to them; its
     * Holo blue is rgb(51, 181, 229).
     */
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(190, 230, 160), Color.rgb(250, 245, 170), Color.rgb(250, 210, 150),
            Color.rgb(150, 215, 240), Color.rgb(250, 150, 150)};
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(205, 235, 230), Color.rgb(150, 205, 195), Color.rgb(120, 180, 170),
            Color.rgb(80, 140, 130), Color.rgb(45, 90, 85)};
    public static final int[] PASTEL_COLORS = {
            Color.rgb(65, 90, 125), Color.rgb(90, 130, 170), Color.rgb(180, 130, 150),
            Color.rgb(200, 170, 120), Color.rgb(120, 165, 120)};
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(190, 40, 60), Color.rgb(250, 150, 10), Color.rgb(245, 200, 0),
            Color.rgb(100, 150, 40), Color.rgb(40, 110, 170)};

    public static int getHoloBlue() {
        return Color.rgb(50, 180, 230);
    }
}
