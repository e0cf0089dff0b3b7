/*
 * Stand-in for the GraphView library, written for this project: a directed edge of a Graph.
 */
package de.blox.graphview;

public class Edge {

    private final Node source;
    private final Node destination;

    public Edge(Node source, Node destination) {
        this.source = source;
        this.destination = destination;
    }

    public Node getSource() {
        return source;
    }

    public Node getDestination() {
        return destination;
    }
}
