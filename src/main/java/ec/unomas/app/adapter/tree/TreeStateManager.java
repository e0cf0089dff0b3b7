package ec.unomas.app.adapter.tree;

import java.util.List;

/**
 * Holds a tree of node ids and which nodes are expanded.
 */
public interface TreeStateManager<T> {

    /** Adds a node as the last child of parent, or at the top when parent is null. */
    void addAfterChild(T parent, T newChild);

    T getParent(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /** Removes the node and everything below it. */
    void removeNodeRecursively(T id);

    void expandDirectChildren(T id);

    void collapseChildren(T id);

    /** The nodes a reader sees, in order: every node whose ancestors are all expanded. */
    List<T> getVisibleList();
}
