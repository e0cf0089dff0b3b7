/*
 * Stand-in for MPAndroidChart, written for this project: the easing the chart animation uses.
 */
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad;

        public float getInterpolation(float input) {
            if (input < 0.5f)
                return 2f * input * input;
            return 1f - (float) Math.pow(-2f * input + 2f, 2) / 2f;
        }
    }
}
