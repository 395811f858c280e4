/*
 * Narrows a range inward so each end lands on a node accepted by the subclass's isTargetNode. The
 * start walks forward from the first leaf at or after it, and the end walks backward from the last
 * leaf at or before it, both through getLeafSelector(). Each walk keeps a fallback candidate and
 * stops once its point would cross the other end. Text made only of U+200B (zero-width space)
 * characters gets special placement, and a collapsed range is returned as it is.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class HtmlRangeShrinker {
    /**
     * Leaves for the walks are text nodes, empty cell elements and inline macro elements. The
     * second selector also stops at cell containers, and subclasses choose one by overriding
     * getLeafSelector.
     */
    protected static ModelNodeSelector<HtmlNode> leafSelector = new ModelNodeSelector<HtmlNode>() {
        public boolean matches(@NotNull HtmlNode node) {
            return node.isText() || (CellUtils.isCellElement(node) && HtmlUtils.isEmptyNode(node)) || HtmlUtils.isInlineMacroElement(node);
        }
    };
	
    protected static ModelNodeSelector<HtmlNode> leafSelectorWithCellContainers = new ModelNodeSelector<HtmlNode>() {
        public boolean matches(@NotNull HtmlNode node) {
            return node.isText() || (CellUtils.isCellElement(node) && HtmlUtils.isEmptyNode(node)) || CellUtils.isCellContainerElement(node) || HtmlUtils.isInlineMacroElement(node);
        }
    };
	
    @NotNull
	private final HtmlRangePoint start;
    @NotNull
	private final HtmlRangePoint end;
	
    HtmlRangeShrinker(@NotNull HtmlRange range) {
		// The walks compare against start and end in a fixed direction, so the range is normalized
		// first.
		range = range.getNormalized();
		this.start = range.getStart();
		this.end = range.getEnd();
	}
	
    protected abstract boolean isTargetNode(@NotNull HtmlNode node);
	
    @NotNull
	protected HtmlRange shrink() {
		if (start.equals(end)) {
			return new HtmlRange(start, start);
		}
		else {
			return new HtmlRange(startPoint(), endPoint());
		}
	}
	
    @NotNull
	private HtmlRangePoint startPoint() {
		final HtmlNode node;
		// At the container's end the search starts at the next leaf after it. Inside an element it
		// starts at the first leaf within the child at the offset, and at the very start of a text
		// node the text itself is checked.
		if (start.isAtEnd()) {
			node = start.getContainer().getNextInTree(getLeafSelector());
		}
		else if (start.getContainer().isElement()) {
			node = getStartFirstChildInSubtree();
		}
		else if (start.getContainer().isText()  && start.isAtStart()) {
			node = start.getContainer();
		}
		else {
			return start; // no need to search in current node, it would be before the start
		}
		return startPointLoop(node);
	}
	
    @NotNull
	private HtmlRangePoint endPoint() {
		final HtmlNode node;
		if (end.isAtStart()) {
			node = end.getContainer().getPreviousInTree(getLeafSelector());
		}
		else if (end.getContainer().isElement()) {
			node = getEndLastChildInSubtree();
		}
		else if (end.getContainer().isText()  && end.isAtEnd()) {
			node = end.getContainer();
		}
		else {
			return end; // no need to search in current node, it would be after the end
		}
		return endPointLoop(node);
	}
	
    @NotNull
	private HtmlRangePoint startPointLoop(@Nullable HtmlNode node) {
		// If no target point is found before end, the original start is kept.
		HtmlRangePoint candidate = start;
		while (node != null) {
            final HtmlRangePoint point = createStartPoint(node);
			// A point that is no longer before end would cross the range, so the last candidate
			// wins.
			if (point.isBefore(end)) {
				if (isTargetNode(node)) {
					candidate = point;
					// An all-zero-width-space target ends the walk only when it has no next
					// sibling; otherwise it is kept as a fallback and the walk goes on.
					if (!isOnlyZws(node) || node.getNextSibling() == null) {
						return fixStartPointInEmptyContainer(node, point);
					}
				}
			}
			else {
				return candidate;
			}
			node = node.getNextInTree(getLeafSelector());
		}
		return candidate;
	}
	
    @NotNull
	private HtmlRangePoint endPointLoop(@Nullable HtmlNode node) {
		HtmlRangePoint candidate = end;
		while (node != null) {
            final HtmlRangePoint point = createEndPoint(node);
			if (point.isAfter(start)) {
				if (isTargetNode(node)) {
					candidate = point;
					if (!isOnlyZws(node) || node.getPreviousSibling() == null) {
						return fixEndPointInEmptyContainer(node, point);
					}
				}
			}
			else {
				return candidate;
			}
			node = node.getPreviousInTree(getLeafSelector());
		}
		return candidate;
	}
	
    @NotNull
	private HtmlRangePoint fixStartPointInEmptyContainer(@NotNull HtmlNode node, @NotNull HtmlRangePoint point) {
		// If a non-text target follows all-zero-width-space text with max offset above 1, the
		// start moves into that text just before its last character, unless that is before the
		// original start. A max offset of 2, for example, gives offset 1.
		final HtmlNode previousInTree = node.getPreviousInTree();
		if (!node.isText() && previousInTree != null && isOnlyZws(previousInTree) && previousInTree.getMaxOffset() > 1) {
            final HtmlRangePoint candidate = new HtmlRangePoint(previousInTree, previousInTree.getMaxOffset() - 1);
			if (!candidate.isBefore(start)) {
				return candidate; // candidate is ok to use, fix start point in empty container
			}
		}
		return point;
	}
	
    @NotNull
	private HtmlRangePoint fixEndPointInEmptyContainer(@NotNull HtmlNode node, @NotNull HtmlRangePoint point) {
		final HtmlNode nextInTree = node.getNextInTree();
		if (!node.isText() && nextInTree != null && isOnlyZws(nextInTree) && nextInTree.getMaxOffset() > 1) {
            // Mirror of the start fix: offset 1 is just after the first zero-width space of the
            // following text.
            final HtmlRangePoint candidate = new HtmlRangePoint(nextInTree, 1);
			if (!candidate.isAfter(end)) {
				return candidate; // candidate is ok to use, fix end point in empty container
			}
		}
		return point;
	}
	
	/**
	 * Elements never count; text counts only when every character is U+200B.
	 */
	private boolean isOnlyZws(@NotNull HtmlNode node) {
		if (!node.isText()) {
			return false;
		}
		else {
			final String data = node.asText().getData();
			for (int i = 0; i < data.length(); i++) {
				if (data.charAt(i) != '\u200b') {
					return false;
				}
			}
			return true;
		}
	}
	
    @Nullable
	private HtmlNode getStartFirstChildInSubtree() {
        final HtmlElement element = this.start.getContainer().asElement();
        // startPoint calls this only when start is not at its container's end.
        final HtmlNode candidateNode = element.getChild(this.start.getOffset());
		return HtmlUtils.getFirstChildInSubtree(candidateNode, this.getLeafSelector());
	}
	
    @Nullable
	private HtmlNode getEndLastChildInSubtree() {
        final HtmlElement element = this.end.getContainer().asElement();
        // The offset - 1 slot is the child just before the end; endPoint calls this only when end
        // is not at offset 0.
        final HtmlNode candidateNode = element.getChild(this.end.getOffset() - 1);
		return HtmlUtils.getLastChildInSubtree(candidateNode, this.getLeafSelector());
	}
	
    @NotNull
	protected ModelNodeSelector<HtmlNode> getLeafSelector() {
		return leafSelector;
	}

    /**
     * For text, the start goes to the first character that is not a zero-width space. For example,
     * two zero-width spaces followed by "ab" give offset 2. Text made of exactly two zero-width
     * spaces gives offset 1, between them. Cells are entered at their start, and other elements
     * are placed just before themselves in the parent.
     */
    @NotNull
	private HtmlRangePoint createStartPoint(@NotNull HtmlNode node) {
		if (node.isText()) {
            final String data = node.asText().getData();
			if ("\u200b\u200b".equals(data)) {
				return new HtmlRangePoint(node, 1);
			}
			else {
				for (int i = 0; i < data.length(); i++) {
					if (data.charAt(i) != '\u200b') {
						return new HtmlRangePoint(node, i);
					}
				}
				return new HtmlRangePoint(node, data.length());
			}
		}
		else {
			return CellUtils.isCellElement(node) ? HtmlRangePoint.createAtStart(node) : HtmlRangePoint.createBefore(node);
		}
	}
	
    /**
     * Mirror of createStartPoint: the end goes just after the last character that is not a
     * zero-width space, so "ab" followed by one zero-width space gives offset 2.
     */
    @NotNull
	private HtmlRangePoint createEndPoint(@NotNull HtmlNode node) {
		if (node.isText()) {
            final String data = node.asText().getData();
			if ("\u200b\u200b".equals(data)) {
				return new HtmlRangePoint(node, 1);
			}
			else {
				for (int i = data.length() - 1; i >= 0; i--) {
					if (data.charAt(i) != '\u200b') {
						return new HtmlRangePoint(node, i + 1);
					}
				}
				return new HtmlRangePoint(node, data.length());
			}
		}
		else {
            return CellUtils.isCellElement(node) ? HtmlRangePoint.createAtEnd(node) : HtmlRangePoint.createAfter(node);
		}
	}

}
