/*
 * Immutable holder, filled once by its constructor, of what one tree row needs: the node id, its
 * level, whether the node has children and whether it is expanded, each read back through a
 * getter.
 */
package ec.unomas.app.adapter.tree;

/**
 * What a row of the tree shows about its node.
 */
public class TreeNodeInfo<T> {
    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean expanded;

    public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
