/*
 * Performs DOM-style edits on an HTML model tree within one normalized range: inserting a node,
 * cloning, extracting or deleting the covered content, and wrapping it in a new element. Cloning
 * and deleting both start from the cut tree built by HtmlTreeCutFinder, which pairs each touched
 * node with the sub-range of it that lies inside the range. Text boundaries are handled by
 * splitting text nodes, so that edits can work on element child offsets. surroundContents chains
 * these steps: it splits at both ends, extracts the content with a fresh executor, then inserts
 * the wrapper where the content was.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class HtmlRangeExecutor {
    
    /**
     * The range after getNormalized(); it is final and never updated after an edit, so every
     * operation reads the boundaries as they were at construction.
     */
    @NotNull
    private final HtmlRange range;
    
    public HtmlRangeExecutor(@NotNull HtmlRange range) {
        this.range = range.getNormalized();
    }
    
    /**
     * Inserts at the range start. If the start lies inside a text node, the text is split first,
     * so the new node lands between the two halves. The cast holds because the point returned by
     * the split always has an element container when the start was in text.
     */
    public void insertNode(@NotNull HtmlNode newNode) {
        HtmlRangePoint insertPoint = splitTextNodeAtPoint(range.getStart());
        HtmlElement ancestor = (HtmlElement) insertPoint.getContainer();
        ancestor.insertChild(insertPoint.getOffset(), newNode);
    }
    
    @NotNull
    private HtmlRangePoint splitTextNodeAtPoint(@NotNull HtmlRangePoint point) {
        if (point.getContainer() instanceof HtmlText) {
            HtmlText textNode = (HtmlText) point.getContainer();
            HtmlElement parent = ObjectUtils.notNull(textNode.getParent());
            int indexOfTextNode = parent.getIndexOfChild(textNode);
            if (point.isAtStart()) {
                return new HtmlRangePoint(parent, indexOfTextNode);
            } else if (point.isAtEnd()) {
                return new HtmlRangePoint(parent, indexOfTextNode + 1);
            }
            String originalText = textNode.getData();
            String firstNodeText = originalText.substring(0, point.getOffset());
            String secondNodeText = originalText.substring(point.getOffset());
            textNode.setData(firstNodeText);
            HtmlNode node2 = textNode.createNewTextNode(secondNodeText);
            parent.insertChild(indexOfTextNode + 1, node2);
            return new HtmlRangePoint(parent, indexOfTextNode + 1);
        }
        return point;
    }
    
    @NotNull
    public ReadOnlyStrictList<HtmlNode> extractContents() {
        ReadOnlyStrictList<HtmlNode> result = cloneContents();
        deleteContents();
        return result;
    }
    
    @NotNull
    public ReadOnlyStrictList<HtmlNode> cloneContents() {
        HtmlRangeTreeNode tree = new HtmlTreeCutFinder(range).findTreeCutRanges();
        HtmlNode clone = cloneContents(tree);
        if (clone instanceof HtmlText) {
            return new ImmutableStrictList<>(clone);
        } else if (clone instanceof HtmlElement) {
            ReadOnlyStrictList<HtmlNode> ret = new ImmutableStrictList<>(((HtmlElement) clone).getChildNodes());
            for (HtmlNode child : ret) {
                // Detaching lets callers append the returned nodes to another parent.
                child.removeFromParent();
            }
            return ret;
        }
        throw new IllegalArgumentException("Unknown node " + clone);
    }
    
    @NotNull
    private HtmlNode cloneContents(@NotNull HtmlRangeTreeNode tree) {
        HtmlNode node = tree.getNode().cloneNode(false);
        if (node instanceof HtmlElement) {
            for (HtmlRangeTreeNode subTree : tree.getChildren()) {
                ((HtmlElement) node).appendChild(cloneContents(subTree));
            }
            return node;
        } else if (node instanceof HtmlText) {
            HtmlText text = (HtmlText) node;
            text.setData(text.getData().substring(tree.getRange().getStart().getOffset(), tree.getRange().getEnd().getOffset()));
            return node;
        } else {
            throw new IllegalArgumentException("Unknown node type " + node);
        }
    }
    
    @NotNull
    public HtmlRange deleteContents() {
        // Captured before any edits, because this chain of parent points of the start is needed
        // afterwards to find a position that still exists.
        StrictListImpl<HtmlRangePoint> parentPoints = range.getStart().getParentPoints(false, null);
        HtmlRangeTreeNode tree = new HtmlTreeCutFinder(range).findTreeCutRanges();
        deleteContents(tree);
        HtmlNode node = tree.getNode();
        // The recursive pass only removes children, never the root, so an emptied root text node
        // is dropped here.
        if (node.isText() && node.isEmpty()) {
            node.removeFromParent();
        }
        return findDeepestValidPoint(parentPoints).toRange();
    }
    
    @NotNull
    private HtmlRangePoint findDeepestValidPoint(@NotNull StrictListImpl<HtmlRangePoint> parentPoints) {
        HtmlNode root = parentPoints.get(0).getContainer();
        for (int i = 1; i < parentPoints.size(); ++i) {
            HtmlRangePoint point = parentPoints.get(i);
            if (!root.isOrHasDescendant(point.getContainer())) {
                return parentPoints.get(i - 1);
            }
        }
        return parentPoints.get(parentPoints.size() - 1);
    }
    
    /**
     * Returns true when the caller should remove this node. That is the case when its covered
     * content is gone, it is now empty, and it is neither the start nor the end container, which
     * are kept even when emptied.
     */
    private boolean deleteContents(@NotNull HtmlRangeTreeNode tree) {
        HtmlNode node = tree.getNode();
        final boolean canDelete = node != range.getStart().getContainer() && node != range.getEnd().getContainer();
        if (node.isElement()) {
            if (!deleteElementContents(tree, node.asElement())) {
                return false;
            } else if (!canDelete) {
                return false;
            }
            return true;
        } else if (node.isText()) {
            if (!deleteTextContents(tree, node.asText())) {
                return false;
            } else if (!canDelete) {
                return false;
            }
            return true;
        } else {
            throw new IllegalArgumentException("Unknown node type " + node);
        }
    }
    
    /**
     * Removes each child whose subtree reports deletable, plus any text child that ended up empty.
     * An emptied boundary text child is still removed, but it stops this element from being
     * reported deletable. Children outside the range are not in the tree, so node.isEmpty() keeps
     * any element that still holds them.
     */
    private boolean deleteElementContents(@NotNull HtmlRangeTreeNode tree, @NotNull HtmlElement node) {
        boolean canDelete = true;
        for (HtmlRangeTreeNode subTree : tree.getChildren()) {
            HtmlNode child = subTree.getNode();
            final boolean delete = deleteContents(subTree);
            if (delete || (child.isText() && child.isEmpty())) {
                child.removeFromParent();
                if (!delete) {
                    canDelete = false;
                }
            }
        }
        if (!canDelete || !node.isEmpty()) {
            return false;
        }
        return true;
    }
    
    @SuppressWarnings("null")
    private boolean deleteTextContents(@NotNull HtmlRangeTreeNode tree, HtmlText node) {
        String part1 = node.getData().substring(0, tree.getRange().getStart().getOffset());
        String part2 = node.getData().substring(tree.getRange().getEnd().getOffset());
        node.setData(part1 + part2);
        return node.isEmpty();
    }
    
    /**
     * Wraps the range's content in newNode and inserts newNode at the content's position in the
     * common ancestor. A collapsed range inserts an empty newNode at that position.
     */
    public void surroundContents(@NotNull HtmlElement newNode) {
        HtmlRange newRange = splitTextNodesAtRangeBoundaries();
        HtmlRange ancestorRange = newRange.analyze().getCommonAncestorContainerRange();
        HtmlNode ancestor = ancestorRange.getStart().getContainer();
        if (ancestor.isElement()) {
            int pos = ancestorRange.getStart().getOffset();
            if (!newRange.isCollapsed()) {
                HtmlNode child = ancestor.getChild(pos);
                // Recorded before extraction changes the ancestor's children.
                boolean inserBefore = newRange.getStart().equals(ancestorRange.getStart());
                // A separate executor is needed because the content must be read from the split
                // range, not from the range this executor was built with.
                ReadOnlyStrictList<HtmlNode> subTree = new HtmlRangeExecutor(newRange).extractContents();
                // the child at the insert position survived the extraction, so insert after it
                if (!inserBefore && ancestor.getChildCount() > pos) {
                    if (ancestor.getChild(pos) == child) {
                        ++pos;
                    }
                }
                appendChildren(newNode, subTree);
            }
            ancestor.asElement().insertChild(pos, newNode);
        } else {
            throw new IllegalArgumentException("Unknown node");
        }
    }
    
    /**
     * Splits text at both boundaries so that both ends become element child offsets. The end is
     * split before the start, so the start's text offset still refers to the same characters. When
     * both splits happen in one parent, the end shifts by one. For "abcdef" at child 0 with a
     * range of 1 to 4, "abcd"|"ef" gives end (parent, 1), then "a"|"bcd" gives start (parent, 1),
     * and the end moves to (parent, 2).
     */
    private HtmlRange splitTextNodesAtRangeBoundaries() {
        boolean startRangeInText = range.getStart().getContainer().isText();
        // Computed from the original range, before splitting changes the containers.
        boolean startPointWillSplitText = !range.getStart().isAtStart() && !range.getStart().isAtEnd();
        HtmlRangePoint divideEnd = splitTextNodeAtPoint(range.getEnd());
        final HtmlRangePoint divideStart = range.isCollapsed() ? divideEnd: splitTextNodeAtPoint(range.getStart());
        
        if (!range.isCollapsed() && startRangeInText) {
            if (divideStart.getContainer() == divideEnd.getContainer() && startPointWillSplitText) {
                divideEnd = divideEnd.move(1);
            }
        }

        HtmlRange newRange = new HtmlRange(divideStart, divideEnd);
        return newRange;
    }
    
    private void appendChildren(@NotNull HtmlElement node, @NotNull Iterable<HtmlNode> children) {
        for (HtmlNode child : children) {
            node.appendChild(child);
        }
    }

    @NotNull
    public HtmlRange insertOnlyTextNodes(@NotNull HtmlNode newSubTree) {
        HtmlElement span = newSubTree.createNewElement().span();
        final List<HtmlNode> leafs = new ArrayList<>();
        newSubTree.findDescendant(new ModelNodeSelector<HtmlNode>() {

            @Override
            public boolean matches(@SuppressWarnings("null") @NotNull HtmlNode node) {
                if (node.isText()) {
                    leafs.add(node);
                }
                return false;
            }
        });
        span.getChildNodes().addAll(leafs);
        insertNode(span);
        return HtmlUtils.replaceByContent(span).collapse(false);
    }

}
