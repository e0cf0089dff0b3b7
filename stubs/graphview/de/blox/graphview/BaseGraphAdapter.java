/*
 * Stand-in for the GraphView library, written for this project: makes and binds the view of each
 * node of its Graph, and holds the layout algorithm that places them.
 */
package de.blox.graphview;

import android.view.ViewGroup;

import de.blox.graphview.tree.BuchheimWalkerAlgorithm;

public abstract class BaseGraphAdapter<VH extends ViewHolder> {

    private final Graph graph;
    private BuchheimWalkerAlgorithm algorithm;
    private GraphView view;

    public BaseGraphAdapter(Graph graph) {
        this.graph = graph;
    }

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH viewHolder, Object data, int position);

    public void setAlgorithm(BuchheimWalkerAlgorithm algorithm) {
        this.algorithm = algorithm;
        if (view != null)
            view.requestLayout();
    }

    public Graph getGraph() {
        return graph;
    }

    public BuchheimWalkerAlgorithm getAlgorithm() {
        return algorithm;
    }

    void attach(GraphView view) {
        this.view = view;
    }
}
