package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

public class HtmlRangeAnalyzer {
    
    @NotNull 
    private final HtmlRange range;
    
    public HtmlRangeAnalyzer(@NotNull HtmlRange range) {
        super();
        this.range = range;
    }
    
    // PUBLIC METHODS

    /**
     * returns a common ancestor node of the given range. 
     * The returned node could be the range.getStart().container or range.getEnd().container 
     * if one of them is inside another, or some ancestor of both.
     */
    @NotNull
    public HtmlNode getCommonAncestorContainer() {
        // Relies on getParents listing ancestors root first and ending with the node itself.
        HtmlNode start = range.getStart().getContainer();
        HtmlNode end   = range.getEnd().getContainer();
        
        if (start == end) {
            return start;
        }
        
        StrictList<HtmlNode> parents1 = HtmlUtils.getParents(start);
        StrictList<HtmlNode> parents2 = HtmlUtils.getParents(end);

        int size = Math.min(parents1.size(), parents2.size());
        for (int i = 0; i < size; i++) {
            if (parents1.get(i) != parents2.get(i)) {
                return parents1.get(i - 1); // i > 0. i cannot be 0 because of root existence. 
            }
        }
        // The shorter chain matched completely, so its last node, one of the containers, contains
        // the other container.
        return parents1.get(size - 1);
    }
    
    /**
     * Returns a range shrinked to the common ancestor of 
     * the start point and the end point of the given range.
     */
    @NotNull
    public HtmlRange getCommonAncestorContainerRange() {
        HtmlRange normalizedRange = range.getNormalized();

        HtmlRangePoint startPoint = normalizedRange.getStart();
        HtmlRangePoint endPoint = normalizedRange.getEnd();
        
        // here assumed that HtmlRange that passed as argument is valid
        StrictList<HtmlNode> parents1 = HtmlUtils.getParents(startPoint.getContainer());
        StrictList<HtmlNode> parents2 = HtmlUtils.getParents(endPoint.getContainer());

        // smallest common node is the end of iteration
        int size = Math.min(parents1.size(), parents2.size());
        for (int i = 0; i < size; i++) {
            HtmlNode start = parents1.get(i);
            HtmlNode end   = parents2.get(i);
            if (start != end) {
                // At the first divergence both nodes are children of the common ancestor. Because
                // the range is normalized, the start branch comes first, e.g. children 2 and 5
                // give before 2 to after 5.
                return HtmlRange.before(start).after(end);
            }
        }
        
        // one point is parent of another. 
        // we should put movable point somewhere inside other point element.
        if (parents1.size() > size) {
            startPoint = HtmlRangePoint.createBefore(parents1.get(size));
        } 
        if (parents2.size() > size) {
            endPoint = HtmlRangePoint.createAfter(parents2.get(size));
        }
        
        return new HtmlRange(startPoint, endPoint);
    }
    
    /**
     * Determine is this node partly inside, partly after, partly before, or outside this range.
     */
    @NotNull
    public NodeCompareResult compareNode(@NotNull HtmlNode node) {
        // Offset 0 and getMaxOffset are the first and last positions inside the node.
        CompareResult first = comparePoint(new HtmlRangePoint(node, 0));
        CompareResult last = comparePoint(new HtmlRangePoint(node, node.getMaxOffset()));
        
        if (first != CompareResult.BEFORE && last != CompareResult.AFTER) {
            return NodeCompareResult.NODE_INSIDE;
        } 
        // Reached for any overlap that is not full containment, including a node that starts
        // before the range and ends inside it. NODE_BEFORE and NODE_AFTER mean the node lies
        // wholly outside.
        if (first !=CompareResult.AFTER && last != CompareResult.BEFORE) {
            return NodeCompareResult.NODE_BEFORE_AND_AFTER; 
        }
        if (first != CompareResult.AFTER) {
            return NodeCompareResult.NODE_BEFORE;
        } else {
            return NodeCompareResult.NODE_AFTER;
        }
    }

    /**
     * Compares the given point with this range: before it, inside it (SAME) or after it.
     */
    @NotNull
    public CompareResult comparePoint(@NotNull HtmlRangePoint point) {
        // Range boundaries count as SAME. The range is normalized on every call.
        HtmlRange normalizedRange = range.getNormalized();
        if (normalizedRange.getStart().compare(point) == CompareResult.AFTER) {
            return CompareResult.BEFORE;
        }
        if (normalizedRange.getEnd().compare(point) == CompareResult.BEFORE) {
            return CompareResult.AFTER;
        }
        return CompareResult.SAME;
    }
    
    /**
     * Returns whether the range contains the given point.
     */
    public boolean isPointInRange(@NotNull HtmlRangePoint point) {
        return containsRange(new HtmlRange(point, point));
    }

    /**
     * Returns whether the range contains the given node.
     * @param partial whether partial containment counts as containment.
     */
    public boolean containsNode(@NotNull HtmlNode node, boolean partial) {
        return containsRange(HtmlRange.createForNode(node), partial);
    }
    
    /**
     * Walks ancestor chains instead of comparing points. Start and end are used as given, without
     * normalizing. A container itself counts as contained, whatever its offset. Ancestors of
     * either container count as outside.
     */
    public boolean containsNodeHighPerformance(@NotNull HtmlNode node) {
        boolean nodeBeforeStart = checkIsNodeAfterOrBefore(range.getStart(), node, true);
        boolean nodeAfterEnd =  checkIsNodeAfterOrBefore(range.getEnd(), node, false) ;
        
        if (nodeBeforeStart || nodeAfterEnd) {
            return false;
        } else {
            return true;            
        }
    }

    private boolean checkIsNodeAfterOrBefore(@NotNull HtmlRangePoint htmlRangePoint, @NotNull HtmlNode nodeToCheck, boolean before) {
        HtmlNode referencePointContainer = htmlRangePoint.getContainer();
        if (referencePointContainer == nodeToCheck) {
            return false;
        }
        
        StrictList<HtmlNode> referenceNodeParents = HtmlUtils.getParents(referencePointContainer);
        StrictList<HtmlNode> nodeToCheckParents = HtmlUtils.getParents(nodeToCheck);

        // smallest common node is the end of iteration
        int size = Math.min(nodeToCheckParents.size(), referenceNodeParents.size());
        for (int i = 0; i < size; i++) {
            HtmlNode nodeToCheckParent = nodeToCheckParents.get(i);
            HtmlNode referenceNodeParent = referenceNodeParents.get(i);
            if (nodeToCheckParent != referenceNodeParent) {
                // A mismatch cannot occur at index 0 because both chains start at the same root.
                // The previous entry is therefore the parent of both diverging nodes.
                HtmlElement parentElement = nodeToCheckParents.get(i - 1).asElement();
                if (before) { // before Start
                    if (parentElement.getIndexOfChild(nodeToCheckParent) < parentElement.getIndexOfChild(referenceNodeParent)) {
                        return true; // it's before
                    } else {
                        return false;
                    }
                } else { // after End 
                    if (parentElement.getIndexOfChild(nodeToCheckParent) > parentElement.getIndexOfChild(referenceNodeParent)) {
                        return true; // it's after
                    } else {
                        return false;
                    }
                }
            }
        }
        
        // one point is parent of another. 
        HtmlElement lastCommonRefecence = (HtmlElement)referenceNodeParents.get(size - 1);
        
        if (lastCommonRefecence == referencePointContainer) { // if reference point is inside lastCommonReference (it's not node to check parent)
            // now we should compare to know which one is before another using offset. 
            int indexOfChild = referencePointContainer.getIndexOfChild(nodeToCheckParents.get(size));
            if (before) {
                if (indexOfChild < htmlRangePoint.getOffset()) { 
                    return true;
                } else {
                    return false;
                }
            } else {// this is counter part.
                if (indexOfChild >= htmlRangePoint.getOffset()) { 
                    return true;
                } else {
                    return false;
                }
            } 
        }
        
        // The node is an ancestor of the point's container, so it is reported as outside.
        return true;
    }
    
    /**
     * Returns whether the range contains node's content.
     * @param partial whether partial containment counts as containment.
     */
    public boolean containsNodeContents(@NotNull HtmlNode node, boolean partial) {
        return containsRange(HtmlRange.createForNodeContents(node), partial);
    }

    /**
     * Determines whether the two ranges overlap.
     */
    public boolean intersectsRange(@NotNull HtmlRange other) {
        HtmlRange normalizedRange = range.getNormalized();
        // Comparisons are strict, so ranges that only touch do not intersect here. containsRange
        // with partial set does count them.
        return (    normalizedRange.getStart().compare(other.getEnd()) == CompareResult.BEFORE //
                 && normalizedRange.getEnd().compare(other.getStart()) == CompareResult.AFTER );        
    }
    
    /**
     * Return whether this range fully contains another range.
     */
    public boolean containsRange(@NotNull HtmlRange other) {
        HtmlRange normalizedRange = range.getNormalized();
        // Inclusive at both ends. other is used as given, start compared with start and end with
        // end.
        return (    normalizedRange.getStart().compare(other.getStart()) != CompareResult.AFTER
                 && normalizedRange.getEnd().compare(other.getEnd()) != CompareResult.BEFORE );
    }

    /**
     * Return whether this range contains or partially contains another range.
     */
    public boolean containsRange(@NotNull HtmlRange other, boolean partial) {
        if (partial) {
            HtmlRange normalizedRange = range.getNormalized();
            // intersect returns a collapsed range for touching ranges, so touching counts as
            // partial containment.
            return normalizedRange.intersect(other) != null;
        } else {
            HtmlRange range = this.range.getNormalized();
            return range.contains(other);
        }
    }
}
