/*
 * Finds the lowest common ancestor of an HtmlRange's start and end containers by climbing from
 * both at once, one parent per round, and recording each node reached with the position where its
 * branch entered it. The first node reached by both branches is the ancestor. findRangeAndBranch
 * returns the range between the two positions there, and findCommonAncestorTree joins the two
 * recorded branches under that node. The two maps hold the state of one search and are not reset
 * between calls.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonAncestorFinder {
    @NotNull
    private final HtmlRange range;
    
    /**
     * Maps each node reached to an offset. For the two containers this is the range point's own
     * offset; for an ancestor it is the index of the child the climb came from. A second hit on a
     * key yields the other branch's position.
     */
    @NotNull
    private Map<HtmlNode, Integer> visited = new HashMap<HtmlNode, Integer>();

    /**
     * One HtmlNodeTreeNode per visited node, linked to the tree node of the child it was reached
     * from, so each branch forms a chain down to its container.
     */
    @NotNull
    private Map<HtmlNode, HtmlNodeTreeNode> treeNodes = new HashMap<HtmlNode, HtmlNodeTreeNode>();

    public CommonAncestorFinder(HtmlRange range) {
        super();
        this.range = range;
    }
    
    @NotNull
    public HtmlNodeTreeNode findCommonAncestorTree() {
        RangeAndChild result = findRangeAndBranch();
        // The ancestor's tree node already holds the branch that reached it first, if any (none
        // when it is a container itself). This adds the second branch, rooted at the child the
        // second climb came from.
        HtmlNodeTreeNode tree = treeNodes.get(result.getRange().getStart().getContainer());
        tree.addChild(treeNodes.get(result.getChild()));
        return tree;
    }

    @NotNull
    private RangeAndChild findRangeAndBranch() {
        StrictList<HtmlNode> nodes = new StrictListImpl<HtmlNode>(); 
        nodes.add(range.getStart().getContainer());
        nodes.add(range.getEnd().getContainer());

        addVisited(range.getStart().getContainer(), range.getStart().getOffset(), null);
        addVisited(range.getEnd().getContainer(), range.getEnd().getOffset(), null);

        // Each round moves every non-root entry up one level, so both branches climb in step,
        // start side first. Example: T1 sits at index 0 of P, and T2 sits at index 0 of B, which
        // is at index 2 of P. Round one records P=0 and B=0. Round two finds P already visited
        // when climbing from B, giving range (P,0,P,2) with child B.
        while (true) {
            int lastSize = visited.size();
            for (int i = 0; i < nodes.size(); i++) {
                HtmlNode node = nodes.get(i);
                HtmlElement parent = node.getParent();
                if (parent != null) { // if node has no parent i.e. root, then we don't add it.
                    HtmlRange ret = processNode(node);
                    if (ret != null) {
                        return new RangeAndChild(ret, node);
                    }
                    nodes.set(i, parent);
                }
            }
            
            if (lastSize == visited.size()) { // no new node was visited, so no common ancestor can be found
                throw new IllegalArgumentException(); 
            }
        }
    }
    
    @Nullable
    private HtmlRange processNode(@NotNull HtmlNode node) {
        HtmlElement parent = node.getParent();
        int pos = parent.getIndexOfChild(node);
        // A non-negative result means the other branch, or a container, already reached parent,
        // which makes parent the common ancestor. The two positions are swapped if needed so the
        // start is not after the end.
        int otherPos = addVisited(parent, pos, node);
        if (otherPos >= 0) {
            int pos1 = pos;
            int pos2 = otherPos;
            if (pos2 < pos1){ // swap
                int tmp = pos1;
                pos1 = pos2;
                pos2 = tmp;
            }
            return new HtmlRange(parent, pos1, parent, pos2);
        }
        return null;
    }

    /**
     * For a node seen before, it returns the stored position and creates nothing. Otherwise it
     * records pos, builds a tree node linked to the child's (none for the containers, whose child
     * is null), and returns -1.
     */
    private int addVisited(@NotNull HtmlNode node, int pos, @Nullable HtmlNode child) {
        if (visited.containsKey(node)) {
            return visited.get(node);
        } 
        visited.put(node, pos);

        // add tree node
        HtmlNodeTreeNode treeNode = new HtmlNodeTreeNode(node);
        if (child != null) {
            treeNode.addChild(treeNodes.get(child));
        }
        
        treeNodes.put(node, treeNode);
        
        return -1;
    }

    private static class RangeAndChild {
        private final HtmlRange range;
        private final HtmlNode child;
        public RangeAndChild(HtmlRange range, HtmlNode child) {
            super();
            this.range = range;
            this.child = child;
        }
        public HtmlRange getRange() {
            return range;
        }
        public HtmlNode getChild() {
            return child;
        }
        
    }
}
