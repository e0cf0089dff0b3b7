/*
 * Stand-in for the GraphView library, written for this project: holds the view of one node.
 */
package de.blox.graphview;

import android.view.View;

public abstract class ViewHolder {

    public final View itemView;

    public ViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
