/*
 * Stand-in for the bubble navigation library, written for this project: told which item was
 * chosen.
 */
package com.gauravk.bubblenavigation.listener;

import android.view.View;

public interface BubbleNavigationChangeListener {
    void onNavigationChanged(View view, int position);
}
