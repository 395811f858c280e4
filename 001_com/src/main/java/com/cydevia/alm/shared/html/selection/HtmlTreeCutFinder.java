package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds smallest included nodes of the range. It is not always regular HtmlRangeTreeNode,
 * but the special one.
 */
class HtmlTreeCutFinder {

    @NotNull
    private final HtmlRange range;

    @NotNull
    private final Map<HtmlNode, HtmlRangeTreeNode> visited;

    public HtmlTreeCutFinder(HtmlRange range) {
        this.range = range;

        this.visited = new HashMap<>();
    }

    @NotNull
    public HtmlRangeTreeNode findTreeCut() {
        return findTreeCut(false);
    }

    @NotNull
    public HtmlRangeTreeNode findTreeCutRanges() {
        return findTreeCut(true);
    }

    @NotNull
    private HtmlRangeTreeNode findTreeCut(boolean fillRanges) {
        //Each iteration: intersect range with all already processed node ranges
        //        and store it in the visited set.
        //When tree one level up became sub-tree of another (already visited) node,
        //        we has the smallest root node of the target tree - and all its sub-tree is generated,
        //        so it's containing all our tree.

        //The single root node may contain other value that tree cut.

        //It is not a regular HtmlRangeTreeNode, may cut it.
        HtmlRange[] ranges = new HtmlRange[2];

        // The start side runs from the start point to the end of its container. The end side runs
        // from the start of its container up to the end point. Each side then climbs toward the
        // root on its own.
        ranges[0] = HtmlRange.atPoint(range.getStart()).endOf(range.getStart().getContainer());
        ranges[1] = HtmlRange.startOf(range.getEnd().getContainer()).atPoint(range.getEnd());

        // Each pass lifts both sides one level, start side first. The first side to reach a node
        // the other side already recorded ends the search, and the intersection at that node is
        // the cut.
        while (true) {
            int lastSize = visited.size();

            for (int i = 0; i < 2; i++) {
                if (ranges[i] != null) {
                    HtmlRangeTreeNode solution = processRange(ranges[i]);

                    if (solution != null) {
                        //If contains correct solution
                        if (fillRanges) {
                            fillChildren(solution);
                        }

                        return solution;
                    } else {
                        //If it is nested to other range, go higher
                        ranges[i] = createParentRange(ranges[i], i == 0);
                    }
                }
            }

            // No side recorded a new node in this pass, so both climbed past the root (their
            // ranges are null) without meeting.
            if (visited.size() == lastSize) {
                throw new IllegalArgumentException("Nodes may be from different tree " + range);
            }
        }
    }

    @Nullable
    private HtmlRange createParentRange(@NotNull HtmlRange range, boolean isStart) {
        HtmlRangeTreeNode.checkSameNodes(range);

        HtmlNode node = range.getStart().getContainer();
        HtmlElement parent = node.getParent();

        if (parent == null) {
            return null;
        }

        // The start side covers this node through the parent's end. The end side covers the
        // parent's start through this node. For example, with the node at index 2 the end range is
        // offsets 0 to 3.
        int pos = parent.getIndexOfChild(node);

        if (isStart) {
            return HtmlRange.atPoint(new HtmlRangePoint(parent, pos)).endOf(parent);
        } else {
            return HtmlRange.startOf(parent).atPoint(new HtmlRangePoint(parent, pos + 1));
        }
    }

    @Nullable
    private HtmlRangeTreeNode processRange(@NotNull HtmlRange range) {
        HtmlRangeTreeNode.checkSameNodes(range);

        HtmlNode node = range.getStart().getContainer();
        HtmlRangeTreeNode newTree = new HtmlRangeTreeNode(range);

        // A second arrival at a node means both ancestor chains meet here. Intersecting the two
        // partial ranges gives the smallest common range.
        if (visited.containsKey(node)) {
            HtmlRangeTreeNode contained = visited.get(node);

            return newTree.intersect(contained);
        } else {
            visited.put(node, newTree);
            return null;
        }
    }

    private void fillChildren(@NotNull HtmlRangeTreeNode tree) {
        HtmlNode node = tree.getNode();

        if (node instanceof HtmlElement) {
            // Children inside the cut's offsets: visited ones carry only partial ranges and are
            // filled recursively. Unvisited ones lie wholly inside, so their full subtree is
            // built.
            for (int i = tree.getRange().getStart().getOffset(); i < tree.getRange().getEnd().getOffset(); i++) {
                HtmlNode child = ((HtmlElement) node).getChild(i);

                if (!visited.containsKey(child)) {
                    tree.addChild(generateSubTree(child));
                } else {
                    HtmlRangeTreeNode subTree = visited.get(child);
                    fillChildren(subTree);
                    tree.addChild(subTree);
                }
            }
        }
    }

    @NotNull
    private HtmlRangeTreeNode generateSubTree(@NotNull HtmlNode node) {
        // Returns the cached tree so each node is built only once.
        if (visited.containsKey(node)) {
            return visited.get(node);
        }

        HtmlRange range = HtmlRange.createForNodeContents(node);

        if (node instanceof HtmlText) {
            //In fact, any found text node should be fully covered (as atomic object)
            HtmlRangeTreeNode tree = new HtmlRangeTreeNode(range);
            visited.put(node, tree);
            return tree;
        } else if (node instanceof HtmlElement) {
            StrictList<HtmlRangeTreeNode> children = new StrictListImpl<>();

            for (HtmlNode child : ((HtmlElement) node).getChildNodes()) {
                children.add(generateSubTree(child));
            }

            HtmlRangeTreeNode tree = new HtmlRangeTreeNode(range, children);
            visited.put(node, tree);
            return tree;
        } else {
            // Only text and element nodes can appear in a range tree.
            throw new IllegalArgumentException("Unknown node " + node);
        }
    }

}
