/*
 * Keeps the tree as linked nodes under a hidden root and a map from id to node for lookup; a null
 * id always means the root. Adding appends a child to its parent's list, removal drops a whole
 * subtree from both the map and the links, and expand or collapse only flip one node's flag.
 * getVisibleList walks the tree in order, listing each child and descending only into expanded
 * ones.
 */
package ec.unomas.app.adapter.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree state kept in memory. New nodes start expanded, so the whole tree shows.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final T id;
        final Node<T> parent;
        final int level;
        final List<Node<T>> children = new ArrayList<>();
        /**
         * Only matters once the node has children: it decides whether the visible walk descends
         * into them.
         */
        boolean expanded = true;

        Node(T id, Node<T> parent, int level) {
            this.id = id;
            this.parent = parent;
            this.level = level;
        }
    }

    /**
     * The root has level -1, so top-level nodes get level 0 and each child is one level deeper
     * than its parent.
     */
    private final Node<T> root = new Node<>(null, null, -1);
    private final Map<T, Node<T>> nodes = new HashMap<>();

    private Node<T> getNode(T id) {
        if (id == null) {
            return root;
        }
        Node<T> node = nodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("Nodo inexistente: " + id);
        }
        return node;
    }

    @Override
    public void addAfterChild(T parent, T newChild) {
        // A repeated id is rejected before anything changes.
        if (nodes.containsKey(newChild)) {
            throw new IllegalArgumentException("Nodo repetido: " + newChild);
        }
        Node<T> parentNode = getNode(parent);
        Node<T> node = new Node<>(newChild, parentNode, parentNode.level + 1);
        // Appended to the end, so siblings are listed in the order they were added.
        parentNode.children.add(node);
        nodes.put(newChild, node);
    }

    @Override
    public T getParent(T id) {
        // For a top-level node this returns null, which is the root's id.
        return getNode(id).parent.id;
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = getNode(id);
        // Returns a new snapshot on each call; later changes to the node are not reflected in an
        // earlier info object.
        return new TreeNodeInfo<>(id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public void removeNodeRecursively(T id) {
        Node<T> node = getNode(id);
        // Removes the ids of the whole subtree from the map first, then unlinks the subtree from
        // its parent, so none of those ids can be found afterwards.
        forget(node);
        node.parent.children.remove(node);
    }

    private void forget(Node<T> node) {
        nodes.remove(node.id);
        for (Node<T> child : node.children) {
            forget(child);
        }
    }

    @Override
    public void expandDirectChildren(T id) {
        // Only this node's flag changes; descendants keep their own flags, so each subtree returns
        // in the state it was left in.
        getNode(id).expanded = true;
    }

    @Override
    public void collapseChildren(T id) {
        // Hides every descendant, because the visible walk stops at this node, but the
        // descendants' own flags are left unchanged.
        getNode(id).expanded = false;
    }

    @Override
    public List<T> getVisibleList() {
        List<T> visible = new ArrayList<>();
        addVisible(root, visible);
        return visible;
    }

    /**
     * Lists nodes depth-first in order: with A over B and C, and C over D, collapsing C gives [A,
     * B, C]; expanding C again gives [A, B, C, D].
     */
    private void addVisible(Node<T> node, List<T> visible) {
        for (Node<T> child : node.children) {
            visible.add(child.id);
            if (child.expanded) {
                addVisible(child, visible);
            }
        }
    }
}
