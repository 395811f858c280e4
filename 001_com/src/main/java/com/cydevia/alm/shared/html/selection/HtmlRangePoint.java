/*
 * Represents an immutable position in the HTML tree as a container node plus an offset from 0 to
 * the container's getMaxOffset(). For elements the offset is a child slot, as the factories that
 * use getIndexOfChild show. compare orders two points: by offset when they share a container,
 * otherwise by building a tree from their common ancestor with CommonAncestorFinder.
 * getNextNodeInTree and getPreviousNodeInTree turn a point into the leaf node just after or just
 * before it.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodePrinter;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlRangePoint {
    @NotNull
	private final HtmlNode container;
	private final int offset;

	/**
	 * The end offset itself is accepted, so a point may sit after the last child or character;
	 * anything outside 0..getMaxOffset() throws IllegalArgumentException.
	 */
	public HtmlRangePoint(@NotNull HtmlNode container, int offset) {
		this.container = container;
        final int length = container.getMaxOffset();
		if (offset < 0 || offset > length) {
			throw new IllegalArgumentException("offset: " + offset + " length: " + length);
		}
		this.offset = offset;
	}

	/**
	 * The offset is checked again against the container's current max offset, since the tree may
	 * have changed after construction, and the container must be root or one of its descendants.
	 */
	public boolean isValid(@NotNull  HtmlNode root) {
		return  offset >= 0 && offset <= container.getMaxOffset() && root.isOrHasDescendant(container);
	}

    @NotNull
	public HtmlRange toRange() {
		// Collapsed range whose start and end are this same point.
		return new HtmlRange(this, this);
	}
	
	@NotNull
	public static HtmlRangePoint createAtStart(@NotNull HtmlNode container) {
		return new HtmlRangePoint(container, 0);
	}
	
    @NotNull
	public static HtmlRangePoint createAtEnd(@NotNull HtmlNode container) {
		return new HtmlRangePoint(container, container.getMaxOffset());
	}
	
    @NotNull
	public static HtmlRangePoint createBefore(@NotNull HtmlNode node) {
		return createBeforeOrAfter(node, false);
	}
	
    @NotNull
	public static HtmlRangePoint createAfter(@NotNull HtmlNode node) {
		return createBeforeOrAfter(node, true);
	}
	
	@NotNull
	public HtmlNode getContainer() {
		return container;
	}
	
	public int getOffset() {
		return offset;
	}
	
    /**
     * Expresses a node's position as a slot in its parent: "before" is the node's child index and
     * "after" is index + 1. For example, the third child gives offsets 2 and 3. A node without a
     * parent has no slot, so this throws IllegalStateException.
     */
    @NotNull
	private static HtmlRangePoint createBeforeOrAfter(@NotNull HtmlNode node, boolean after) {
		final HtmlElement parent = node.getParent();
		if (parent == null) {
			throw new IllegalStateException("node.getParent() is null for node: "+node.getTagName());
		}
		final int index = parent.getIndexOfChild(node);
		return new HtmlRangePoint(parent, after ? index + 1 : index);
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + container.hashCode();
		result = prime * result + offset;
		return result;
	}

	/**
	 * Containers are compared by identity, so two points are equal only when they address the same
	 * node instance at the same offset.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final HtmlRangePoint other = (HtmlRangePoint) obj;
		if (container == other.container && offset == other.offset) {
			return true;
		}

		return false;
	}
	
	/**
	 * A SAME result counts as neither before nor after.
	 */
	public boolean isBefore(@NotNull HtmlRangePoint other) {
		return compare(other) == CompareResult.BEFORE;
	}
	
	public boolean isAfter(@NotNull HtmlRangePoint other) {
		return compare(other) == CompareResult.AFTER;
	}

	public boolean isAtEnd() {
		return offset == container.getMaxOffset();
	}

	public boolean isAtStart() {
		return offset == 0;
	}

	public String toString() {
		return "HtmlRangePoint [offset: " + offset + " container: " + container.toString() + "]";
	}

	public void print(@NotNull StringBuilder sb, boolean withParams) {
		HtmlNodePrinter.printNode(container, sb, withParams);
		sb.append(" at ").append(offset);
	}
	
    /**
     * A SAME result is only possible for two points in the same container.
     */
    @NotNull
	public CompareResult compare(@NotNull HtmlRangePoint other) {
		// containers are same, just compare offsets
		if (container == other.getContainer()) {
			return compareOffsets(other);
		}

		final CommonAncestorFinder rootFinder = new CommonAncestorFinder(new HtmlRange(this, other));

		final HtmlNodeTreeNode tree = rootFinder.findCommonAncestorTree();

		// A single branch means one container is the common ancestor itself, and pos is the slot
		// of the child leading down to the other container. If this point's container is the
		// ancestor, it comes first when offset <= pos (offset 2, pos 2: the point sits just before
		// that child). Otherwise this point lies inside child pos and is before only when pos <
		// the other offset.
		if (tree.getChildrenCount() == 1) {
			final HtmlNode subNode = tree.getFirstChild().getNode();

			final int pos = ((HtmlElement) tree.getNode()).getIndexOfChild(subNode);

			if (container == tree.getNode()) {
				return lessOrEqual(offset, pos);
			}
			return less(pos, other.getOffset());
		}

		// The branches split below the ancestor; the leaf reached by following first children is
		// taken as the earlier container.
		HtmlNodeTreeNode iterTree = tree;
		while (!iterTree.isEmpty()) {
			iterTree = iterTree.getFirstChild();
		}
		if (iterTree.getNode() == container) {
			return CompareResult.BEFORE;
		}
		if (iterTree.getNode() == other.getContainer()) {
			return CompareResult.AFTER;
		}

		throw new RuntimeException();
	}
	
	private CompareResult lessOrEqual(int left, int right) {
		return left <= right ? CompareResult.BEFORE : CompareResult.AFTER;
	}
	
    private CompareResult less(int left, int right) {
        return left < right ? CompareResult.BEFORE : CompareResult.AFTER;
	}
	
	/**
	 * The shift is not clamped, so moving outside 0..max offset throws from the constructor.
	 */
	public HtmlRangePoint move(int plusOffset) {
		return new HtmlRangePoint(container, offset + plusOffset);
	}
	
    private CompareResult compareOffsets(@NotNull HtmlRangePoint other) {
		return compareInt(offset, other.getOffset());
	}
	
	private CompareResult compareInt(int first, int second) {
		if (first < second) {
			return CompareResult.BEFORE;
		}
		
		if (first > second) {
			return CompareResult.AFTER;
		}
		
		return CompareResult.SAME;
	}

	/**
	 * Climbs through parent slot points and inserts each at index 0, so the list ends root-first
	 * with this point last. It stops at the first point whose container is upToNode, including
	 * that point; with null, or a node never met, it runs up to the root.
	 */
	@NotNull
	public StrictListImpl<HtmlRangePoint> getParentPoints(boolean after, @Nullable HtmlNode upToNode) {
		HtmlRangePoint p = this;
        final StrictListImpl<HtmlRangePoint> result = new StrictListImpl<HtmlRangePoint>();
		
		do {
			result.add(0, p);
			if (p.getContainer() == upToNode) {
				return result;
			}
			p = p.getParentPoint(after);
		} while (p != null);
		
		return result;
	}
	
	/**
	 * Same slot rule as createBeforeOrAfter, but returns null at the root instead of throwing.
	 */
	@Nullable
	public HtmlRangePoint getParentPoint(boolean after) {
		final HtmlElement parent = container.getParent();
		if (parent == null) {
			return null;
		}
		final int index = parent.getIndexOfChild(container);
		return new HtmlRangePoint(parent, after ? index + 1 : index);
	}

	/**
	 * Return next node in tree or node right after the range point.
	 * If point is at the start of a text node, return the node itself;
	 * if it is inside the text, return null.
	 */
	@Nullable
	public HtmlNode getNextNodeInTree() {
		if (container.isText()) {
			if (isAtEnd()) {
				return container.getNextInTree();
			}
			else {
				return isAtStart() ? container : null;
			}
		}
		else {
			// At or past the last child slot there is no child to enter, so the node after the
			// whole container is returned.
			if (offset < 0 || offset >= container.getChildCount()) {
				return container.getNextInTree();
			}
			else {
				return HtmlUtils.getFirstChildInSubtree(container.getChild(offset), HtmlUtils.getDefaultLeafSelector());
			}
		}
	}

	/**
	 * Return previous node in tree or node right before the range point.
	 * If point is at the end of a text node, return the node itself;
	 * if it is inside the text, return null.
	 */
	@Nullable
	public HtmlNode getPreviousNodeInTree() {
		if (container.isText()) {
			if (isAtStart()) {
				return container.getPreviousInTree();
			} else {
				return isAtEnd() ? container : null;
			}
		} else {
			// Slot offset-1 holds the child just before the point; at offset 0 there is none, so
			// the node before the container is used.
			if (offset <= 0 || offset-1 >= container.getChildCount()) {
				return container.getPreviousInTree();
			} else {
				return HtmlUtils.getLastChildInSubtree(container.getChild(offset-1), HtmlUtils.getDefaultLeafSelector());
			}
		}
	}

}
