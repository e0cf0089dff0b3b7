/*
 * Stand-in for the GraphView library, written for this project: a tidy tree layout. Each subtree
 * gets the breadth of its widest part, children are placed side by side under their parent and
 * the parent is centred over them; levels are stacked with the configured separation.
 */
package de.blox.graphview.tree;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.blox.graphview.Graph;
import de.blox.graphview.Node;

public class BuchheimWalkerAlgorithm {

    private final BuchheimWalkerConfiguration configuration;

    public BuchheimWalkerAlgorithm(BuchheimWalkerConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Places every node of the graph. sizes holds each node's measured width and height; the
     * answer holds each node's rectangle, starting at 0, 0.
     */
    public Map<Node, Rect> run(Graph graph, Map<Node, int[]> sizes) {
        boolean vertical = configuration.orientation == BuchheimWalkerConfiguration.ORIENTATION_TOP_BOTTOM
                || configuration.orientation == BuchheimWalkerConfiguration.ORIENTATION_BOTTOM_TOP;
        Map<Node, List<Node>> children = new HashMap<>();
        Map<Node, Integer> levels = new HashMap<>();
        List<Node> roots = new ArrayList<>();
        for (Node n : graph.getNodes()) {
            if (!graph.hasPredecessor(n))
                roots.add(n);
        }
        if (roots.isEmpty() && !graph.getNodes().isEmpty())
            roots.add(graph.getNodes().get(0));
        Set<Node> seen = new HashSet<>();
        for (Node root : roots)
            buildTree(graph, root, 0, seen, children, levels);

        List<Integer> levelDepth = new ArrayList<>();
        for (Map.Entry<Node, Integer> e : levels.entrySet()) {
            int level = e.getValue();
            while (levelDepth.size() <= level)
                levelDepth.add(0);
            levelDepth.set(level, Math.max(levelDepth.get(level), depthSize(sizes.get(e.getKey()), vertical)));
        }
        int[] levelStart = new int[levelDepth.size()];
        int depth = 0;
        for (int i = 0; i < levelDepth.size(); i++) {
            levelStart[i] = depth;
            depth += levelDepth.get(i) + configuration.levelSeparation;
        }
        int totalDepth = Math.max(0, depth - configuration.levelSeparation);

        Map<Node, Integer> breadth = new HashMap<>();
        Map<Node, Rect> result = new HashMap<>();
        int offset = 0;
        for (Node root : roots) {
            if (!levels.containsKey(root) || result.containsKey(root))
                continue;
            // Subtrees are spaced by their whole breadth, so a wide lower level keeps neighbours
            // apart even where their upper levels are narrow; the Buchheim–Walker layout in the
            // library compares subtree contours level by level and can set such subtrees closer
            // together.
            int width = subtreeBreadth(root, children, sizes, vertical, breadth);
            place(root, offset, children, sizes, vertical, breadth, levels, levelStart, result);
            offset += width + configuration.subtreeSeparation;
        }

        for (Rect r : result.values()) {
            switch (configuration.orientation) {
                case BuchheimWalkerConfiguration.ORIENTATION_BOTTOM_TOP:
                    r.offsetTo(r.left, totalDepth - r.bottom);
                    break;
                case BuchheimWalkerConfiguration.ORIENTATION_RIGHT_LEFT:
                    r.offsetTo(totalDepth - r.right, r.top);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private void buildTree(Graph graph, Node node, int level, Set<Node> seen,
                           Map<Node, List<Node>> children, Map<Node, Integer> levels) {
        seen.add(node);
        levels.put(node, level);
        List<Node> list = new ArrayList<>();
        for (Node child : graph.successorsOf(node)) {
            if (seen.contains(child))
                continue;
            list.add(child);
            buildTree(graph, child, level + 1, seen, children, levels);
        }
        children.put(node, list);
    }

    private static int breadthSize(int[] size, boolean vertical) {
        return size == null ? 0 : vertical ? size[0] : size[1];
    }

    private static int depthSize(int[] size, boolean vertical) {
        return size == null ? 0 : vertical ? size[1] : size[0];
    }

    private int subtreeBreadth(Node node, Map<Node, List<Node>> children, Map<Node, int[]> sizes,
                               boolean vertical, Map<Node, Integer> breadth) {
        List<Node> list = children.get(node);
        int sum = 0;
        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                sum += gap(list.get(i - 1), list.get(i), children);
            sum += subtreeBreadth(list.get(i), children, sizes, vertical, breadth);
        }
        int own = Math.max(sum, breadthSize(sizes.get(node), vertical));
        breadth.put(node, own);
        return own;
    }

    private int gap(Node a, Node b, Map<Node, List<Node>> children) {
        boolean leaves = children.get(a).isEmpty() && children.get(b).isEmpty();
        return leaves ? configuration.siblingSeparation : configuration.subtreeSeparation;
    }

    private void place(Node node, int start, Map<Node, List<Node>> children, Map<Node, int[]> sizes,
                       boolean vertical, Map<Node, Integer> breadth, Map<Node, Integer> levels,
                       int[] levelStart, Map<Node, Rect> result) {
        int own = breadthSize(sizes.get(node), vertical);
        int along = start + (breadth.get(node) - own) / 2;
        int across = levelStart[levels.get(node)];
        int[] size = sizes.get(node);
        int w = size == null ? 0 : size[0];
        int h = size == null ? 0 : size[1];
        result.put(node, vertical ? new Rect(along, across, along + w, across + h)
                : new Rect(across, along, across + w, along + h));
        List<Node> list = children.get(node);
        int sum = 0;
        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                sum += gap(list.get(i - 1), list.get(i), children);
            sum += breadth.get(list.get(i));
        }
        int childStart = start + (breadth.get(node) - sum) / 2;
        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                childStart += gap(list.get(i - 1), list.get(i), children);
            place(list.get(i), childStart, children, sizes, vertical, breadth, levels, levelStart, result);
            childStart += breadth.get(list.get(i));
        }
    }
}
