/*
 * Stand-in for the GraphView library, written for this project: a node of a Graph, holding the
 * caller's data. Two nodes are the same node when their data are equal.
 */
package de.blox.graphview;

public class Node {

    private final Object data;

    public Node(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Node))
            return false;
        Object other = ((Node) o).data;
        return data == null ? other == null : data.equals(other);
    }

    @Override
    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }
}
