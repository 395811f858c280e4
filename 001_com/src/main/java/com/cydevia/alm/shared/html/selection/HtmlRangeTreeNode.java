/*
 * Pairs one HTML node with a range whose start and end both lie on that node, as the constructor
 * checks, plus a mutable list of child tree nodes. intersect merges two such nodes, and toString
 * prints the tree indented two spaces per level.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodePrinter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class HtmlRangeTreeNode {
	
    @NotNull
	private final HtmlRange range;
    @NotNull
	private final StrictList<HtmlRangeTreeNode> children;
	
    public HtmlRangeTreeNode(@NotNull HtmlRange range, @NotNull StrictList<HtmlRangeTreeNode> children) {
		checkSameNodes(range);
		this.range = range;
		// The list is stored as given, so addChild also changes the caller's list.
		this.children = children;
	}
	
    public HtmlRangeTreeNode(@NotNull HtmlRange range) {
		this(range, new StrictListImpl<HtmlRangeTreeNode>());
	}
	
    @NotNull
	public HtmlRange getRange() {
		return range;
	}
	
	public HtmlNode getNode() {
        return range.getStart().getContainer();
	}
	
    @NotNull
	public StrictList<HtmlRangeTreeNode> getChildren() {
		return children;
	}
	
    /**
     * Throws when the ranges do not overlap. Children are kept in the order of this node's list,
     * and only those present in both lists survive. Since equals is not overridden here, that
     * means the identical instances.
     */
    @NotNull
	public HtmlRangeTreeNode intersect(HtmlRangeTreeNode other) {
        final HtmlRange intersect = range.intersect(other.getRange());
		if (intersect == null) {
			throw new IllegalArgumentException("Intersection is empty");
		}
		return new HtmlRangeTreeNode(intersect, intersectLists(children, other.getChildren()));
	}
	
	private StrictList<HtmlRangeTreeNode> intersectLists(ReadOnlyStrictList<HtmlRangeTreeNode> list1, ReadOnlyStrictList<HtmlRangeTreeNode> list2) {
		final List<HtmlRangeTreeNode> list = list1.toArrayList();
		list.retainAll(list2.toArrayList());
		return new StrictListImpl<HtmlRangeTreeNode>(list);
	}
	
	public void addChild(HtmlRangeTreeNode subTree) {
		children.add(subTree);
	}

	public String toString(boolean withParams) {
        final StringBuilder sb = new StringBuilder();
        print(sb, withParams, 0);
        return sb.toString();
    }
	
    private void print(StringBuilder sb, boolean withParams, int intend) {
		final String spaces = HtmlNodePrinter.printSpaces(intend);
        sb.append(spaces);
        HtmlNodePrinter.printNode(getNode(), sb, withParams);
		// Each line reads "node: start - end {", followed by the children and a closing brace.
		sb.append(": ").append(range.getStart().getOffset());
		sb.append(" - ").append(range.getEnd().getOffset());
		sb.append(" {\n");
		for (HtmlRangeTreeNode subTree : children) {
			subTree.print(sb, withParams, intend + 2);
		}
		sb.append(spaces).append("}\n");
	}

    public String toString() {
        return toString(false);
	}
	
	static void checkSameNodes(HtmlRange range) {
		if (range.getStart().getContainer() != range.getEnd().getContainer()) {
			throw new IllegalArgumentException("Different start and end " + range);
		}
	}
}
