/*
 * Walks the nodes that lie within a range, forward or backward, one node per next() call. The
 * constructor picks the node next to the boundary where the walk begins. Each next() computes the
 * following node in advance and clears it once that node is outside the range or detached.
 * Traversal is depth-first, with parents returned before their children. A stack remembers the
 * elements descended into; when it runs out, the walk climbs through real ancestors, which lets a
 * walk that starts deep in the tree continue past them.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;

import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlRangeIterator {
    
    private final boolean forward;
    private HtmlNode currentNode;
    @NotNull
    private final Stack<HtmlNode> visitedParents = new Stack<>();
    @NotNull
    private final HtmlRangePoint leftPoint;
    @NotNull
    private final HtmlRangePoint rightPoint;
    
    public HtmlRangeIterator(@NotNull HtmlRange range, boolean forward) {
        this(range.getStart(), range.getEnd(), forward);
    }
    
    public HtmlRangeIterator(@NotNull HtmlRangePoint leftPoint, @NotNull HtmlRangePoint rightPoint, boolean forward) {
        if (leftPoint.isAfter(rightPoint)) {
            throw new IllegalArgumentException("Invalid range.");
        }
        this.leftPoint = leftPoint;
        this.rightPoint = rightPoint;
        this.forward = forward;
        
        currentNode = forward ? getLeftNode(leftPoint) : getRightNode(rightPoint);
        if (shouldStop(currentNode)) {
            currentNode = null;
        }
    }
    
    @Nullable
    private HtmlNode getLeftNode(@NotNull HtmlRangePoint point) {
        HtmlNode node = point.getContainer();
        if (node.isElement()) {
            if (!point.isAtEnd()) {
                node = node.getChild(point.getOffset());
            } else {
                node = getRightUncle(node.asElement());
            }
        }
        return node;
    }
    
    @Nullable
    private HtmlNode getRightNode(@NotNull HtmlRangePoint point) {
        HtmlNode node = point.getContainer();
        if (node.isElement()) {
            if (!point.isAtStart()) {
                node = node.getChild(point.getOffset() - 1);
            } else {
                node = getLeftUncle(node.asElement());
            }
        }
        return node;
    }
    
    @Nullable
    private HtmlNode getRightUncle(@NotNull HtmlElement node) {
        HtmlElement parent = node.getParent();
        if (parent == null) {
            return null;
        }
        HtmlNode result = node.getNextSibling();
        if (result == null) {
            return getRightUncle(parent);
        }
        return result;
    }
    
    @Nullable
    private HtmlNode getLeftUncle(@NotNull HtmlElement node) {
        HtmlElement parent = node.getParent();
        if (parent == null) {
            return null;
        }
        HtmlNode result = node.getPreviousSibling();
        if (result == null) {
            return getLeftUncle(parent);
        }
        return result;
    }
    
    @NotNull
    public HtmlNode next() {
        if (currentNode == null) {
            throw new IllegalStateException("Check 'hasNext()' before!");
        }
        HtmlNode result = currentNode;
        HtmlNode candidate = getNextNode(result, forward);
        if (shouldStop(candidate)) {
            candidate = null;
        }
        currentNode = candidate;
        return result;
    }
    
    private boolean shouldStop(@Nullable HtmlNode candidate) {
        // A detached node ends the walk just as null does. Going forward, a node stops the walk
        // when the point before it is not before the right boundary; going backward, when the
        // point after it is not after the left boundary.
        if (candidate == null || candidate.getParent() == null) {
            return true;
        }
        return forward ? !HtmlRangePoint.createBefore(candidate).isBefore(rightPoint) : !HtmlRangePoint.createAfter(candidate).isAfter(leftPoint);
    }
    
    @Nullable
    private HtmlNode getNextNode(@NotNull HtmlNode currentNode, boolean forward) {
        if (currentNode.getChildCount() > 0) {
            visitedParents.push(currentNode);
            return forward ? currentNode.getFirstChild() : currentNode.getLastChild();
        }
        HtmlNode nextSibling = getNextSibling(currentNode);
        if (nextSibling != null) {
            return nextSibling;
        }
        HtmlNode lastVisitedParent = currentNode;
        HtmlNode visitedParentSibling = null;
        do {
            if (visitedParents.isEmpty()) {
                // No entered parents are left, so the walk climbs through real ancestors, which it
                // may have started below.
                for (HtmlElement parent = lastVisitedParent.getParent(); parent != null; parent = parent.getParent()) {
                    HtmlNode parentNextSibling = getNextSibling(parent);
                    if (parentNextSibling != null) {
                        return parentNextSibling;
                    }
                }
                return null;
            }
            lastVisitedParent = visitedParents.pop();
            visitedParentSibling = getNextSibling(lastVisitedParent);
        } while (visitedParentSibling == null);
        return visitedParentSibling;
    }
    
    @Nullable
    private HtmlNode getNextSibling(@NotNull HtmlNode node) {
        HtmlElement parent = node.getParent();
        if (parent == null) {
            return null;
        }
        int index = parent.getIndexOfChild(node);
        int nextIndex = forward ? index + 1: index - 1;
        if (nextIndex >= 0 && nextIndex < parent.getChildCount()) {
            return parent.getChild(nextIndex);
        }
        return null;
    }
    
    public boolean hasNext() {
        if (currentNode != null) {
            return true;
        }
        return false;
    }
    
    @NotNull
    public static StrictList<HtmlNode> collectAllNodes(@NotNull HtmlRange range, boolean forward) {
        StrictListImpl<HtmlNode> result = new StrictListImpl<>();
        HtmlRangeIterator iterator = new HtmlRangeIterator(range, forward);
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }
    
}
