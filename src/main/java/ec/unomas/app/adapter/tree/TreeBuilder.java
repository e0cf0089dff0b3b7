package ec.unomas.app.adapter.tree;

/**
 * Builds a tree from nodes given in order (each node before its children) with their levels.
 */
public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;
    private T lastAdded;
    private int lastLevel = -1;

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /**
     * Adds the node under the last node added one level up; level 0 is the top. A level more
     * than one below the last node's has no parent and is refused.
     */
    public void sequentiallyAddNextNode(T id, int level) {
        if (level > lastLevel + 1) {
            throw new IllegalArgumentException("Nivel " + level + " sin nodo padre para " + id);
        }
        T parent = lastAdded;
        for (int l = lastLevel; l >= level; l--) {
            parent = manager.getParent(parent);
        }
        manager.addAfterChild(parent, id);
        lastAdded = id;
        lastLevel = level;
    }
}
