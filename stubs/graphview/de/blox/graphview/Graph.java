/*
 * Stand-in for the GraphView library, written for this project: the nodes and edges a GraphView
 * draws. Adding an edge adds its nodes too.
 */
package de.blox.graphview;

import java.util.ArrayList;
import java.util.List;

public class Graph {

    private final List<Node> nodes = new ArrayList<>();
    private final List<Edge> edges = new ArrayList<>();

    public void addNode(Node node) {
        if (!nodes.contains(node))
            nodes.add(node);
    }

    public void addEdge(Node source, Node destination) {
        addNode(source);
        addNode(destination);
        edges.add(new Edge(source, destination));
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    public List<Node> successorsOf(Node node) {
        List<Node> result = new ArrayList<>();
        for (Edge e : edges) {
            if (e.getSource().equals(node) && !result.contains(e.getDestination()))
                result.add(e.getDestination());
        }
        return result;
    }

    public boolean hasPredecessor(Node node) {
        for (Edge e : edges) {
            if (e.getDestination().equals(node))
                return true;
        }
        return false;
    }
}
