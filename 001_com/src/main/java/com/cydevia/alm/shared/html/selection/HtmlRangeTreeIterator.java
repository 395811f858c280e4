/*
 * Visits the nodes inside a range depth first, starting at the deepest node shared by the ancestor
 * chains of both containers. buildBorders runs first and records, for every node on the two
 * chains, which child slots lie within the range. visitNode loops over only those slots and falls
 * back to all children for nodes off the chains. A visit returning true stops the whole walk.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelTreeTraversal;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A helper class to visit the nodes of the subtree covered by a range,
 * descending only into the children that lie between the range's start and end points.
 */
public class HtmlRangeTreeIterator {
    @NotNull
	private final HtmlRange range;

    //describes range intersection with nodes in structure (subtree)
    private Map<HtmlNode, HtmlRange> borders = new HashMap<HtmlNode, HtmlRange>();

    //common ancestor of the range start and end containers, where visiting begins
    private HtmlNode subtreeRoot = null;

    public HtmlRangeTreeIterator(@NotNull HtmlRange range) {
		this.range = range;
	}

    public void visit(@NotNull Visitor visitor) {
		buildBorders();
		visitNode(subtreeRoot, visitor);
	}

    /**
     * Returns true only when some visit call returned true, which unwinds every level. If
     * shouldGoDeep is false or the node is not an element, its children are skipped.
     */
    private boolean visitNode(@NotNull HtmlNode node, @NotNull Visitor visitor) {
		if (visitor.visit(node)) {
			return true;
		} else if (visitor.shouldGoDeep(node) && node.isElement()) {
			HtmlRange currentBorder = borders.get(node);
			if (currentBorder == null) {
                currentBorder = HtmlRange.createForNodeContents(node);
			}
			int startOffset = currentBorder.getStart().getOffset();
			int endOffset = currentBorder.getEnd().getOffset();
			for (int i = startOffset; i < endOffset; i++) {
				HtmlElement element = node.asElement();
				if (element.getChildCount() > 0) {
                    final HtmlNode currentNode = element.getChild(i);
					if (visitNode(currentNode, visitor)) {
						return true;
					}
				}
			}
		} else {
			return false;
		}


		return false;
	}

	private void buildBorders() {
        // The chains run root-first and end at the container, as the parent/child pairs below rely
        // on.
        final StrictList<HtmlNode> startParents = HtmlUtils.getParents(range.getStart().getContainer());
        final StrictList<HtmlNode> endParents = HtmlUtils.getParents(range.getEnd().getContainer());

		// If one chain is a prefix of the other, index size-1 stays the common node: lengths 4 and
		// 6 sharing four nodes give index 3. A first mismatch at i makes i-1 the common node.
		int size = Math.min(startParents.size(), endParents.size());
		int commonParentIndex = size - 1;

		for (int i = 0; i < size; i++) {
			if (startParents.get(i) != endParents.get(i)) {
				commonParentIndex = i - 1;
				break;
			}
		}

		subtreeRoot = startParents.get(commonParentIndex);

		// Down the start chain, each ancestor is cut from the slot of the path child to its end,
		// so siblings before the path are skipped.
		for (int i = commonParentIndex; i < startParents.size() - 1; i++) {
            final HtmlNode parent = startParents.get(i);
            final HtmlNode child = startParents.get(i + 1);
            final HtmlRangePoint startPoint = new HtmlRangePoint(parent, parent.getIndexOfChild(child));
            borders.put(parent, HtmlRange.atPoint(startPoint).endOf(parent));
		}

        borders.put(range.getStart().getContainer(), HtmlRange.atPoint(range.getStart()).
				endOf(range.getStart().getContainer()));

		// The end chain must be handled after the start chain. Its end slot is index + 1 so the
		// path child is included, and getLeftBorder keeps any left edge set earlier, which bounds
		// the common ancestor on both sides.
		for (int i = commonParentIndex; i < endParents.size() - 1; i++) {
            final HtmlNode parent = endParents.get(i);
            final HtmlNode child = endParents.get(i + 1);
            final HtmlRangePoint startPoint = getLeftBorder(parent);
            final HtmlRangePoint endPoint = new HtmlRangePoint(parent, parent.getIndexOfChild(child) + 1);
            borders.put(parent, HtmlRange.atPoint(startPoint).atPoint(endPoint));
		}
		
        final HtmlRangePoint leftBorderPoint = getLeftBorder(range.getEnd().getContainer());
		borders.put(range.getEnd().getContainer(), HtmlRange.atPoint(leftBorderPoint).atPoint(range.getEnd()));
	}
	
    @NotNull
	private HtmlRangePoint getLeftBorder(@NotNull HtmlNode parent) {
		HtmlRange leftBorder = borders.get(parent);
        final HtmlRangePoint startPoint = leftBorder != null ? leftBorder.getStart() : HtmlRangePoint.createAtStart(parent);
		return startPoint;
	}
	
    public interface Visitor extends ModelTreeTraversal.ModelVisitor<HtmlNode> {
		// nothing to implement, use ModelVisitor
	}
}
