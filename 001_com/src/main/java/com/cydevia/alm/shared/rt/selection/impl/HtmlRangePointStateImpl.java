/*
 * Saves a boundary point as a path of child indices from a container down to the point's node,
 * plus an offset, and later replays that path in another container. Indices and offsets are
 * counted as if each run of adjacent text nodes were one merged text node. This way the saved
 * state survives the text being split or joined differently. Replaying stops at the deepest node
 * the path still reaches and clamps the offset to that node.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.google.gwt.core.client.JavaScriptException;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlRangePointStateImpl implements HtmlRangePointState {

	private int[] path;
	private int offset;

	/**
	 * Any failure while measuring leaves path null, which makes getRestoredPoint return null.
	 */
	public HtmlRangePointStateImpl(@NotNull HtmlNode container, @Nullable HtmlRangePoint point) {
		if (point != null) {
			try {
				initialize(container, point);
			} catch (Exception e) {
				this.path = null;
				this.offset = 0;
			}
		} else {
			this.path = null;
			this.offset = 0;
		}
	}

	private void initialize(@NotNull HtmlNode container, @NotNull HtmlRangePoint point) {
		int offsetAdjustment = 0;
		// The nodes run from the point's node upward and end at the container; a point directly on
		// the container gives a single node and an empty path.
		ArrayList<HtmlNode> nodes = getParentNodes(container, point.getContainer());
		if (nodes.isEmpty()) {
			this.path = new int[0];
			return;
		}
		this.path = new int[nodes.size() - 1];
		// Walks from the outermost parent down, filling path[k] for depth k. Each step overwrites
		// the adjustment, so the one that counts comes from the last element parent handled,
		// normally the point's own parent.
		for (int i = nodes.size() - 1, k = 0; i > 0; --i, ++k) {
			HtmlNode parentNode = nodes.get(i);
			if (parentNode.isElement()) {
				HtmlElement parent = (HtmlElement) parentNode;
				HtmlNode child = nodes.get(i - 1);
				offsetAdjustment = compensateForTextNode(k, parent, child);
			}
		}
		this.offset = point.getOffset() + offsetAdjustment;
	}

	/**
	 * Example: with children "ab", "cde", <b>, the node "cde" has textNodes 2, so its path entry
	 * is 1-(2-1)=0 and the adjustment is 2, turning offset 1 into 3 in "abcde". For <b> the text
	 * run counts as one node, giving 2-1=1 and an adjustment of 0.
	 */
	private int compensateForTextNode(int k, @NotNull HtmlElement parent, @NotNull HtmlNode child) {
		int offsetAdjustment = 0;
		int textNodes = 0;
		int textNodesLength = 0;
		int j = 0;
		while (j < parent.getChildCount()) {
			HtmlNode candidate = parent.getChild(j);
			if (candidate.isText()) {
				++textNodes;
				textNodesLength += ((HtmlText) candidate).getData().length();
			} else {
				// Closing a run of text nodes leaves one count for each extra node in it, and that
				// count is what index j is reduced by.
				if ((j > 0) && parent.getChild(j - 1).isText()) {
					--textNodes;
				}
				textNodesLength = 0;
			}
			if (child == candidate) {
				if (candidate.isText()) {
					this.path[k] = j - (textNodes - 1);
				} else {
					this.path[k] = j - textNodes;
				}
				offsetAdjustment = textNodesLength;
				if (candidate.isText()) {
					offsetAdjustment -= ((HtmlText) candidate).getData().length();
				}
				break;
			}
			++j;
		}
		return offsetAdjustment;
	}

	@NotNull
	private ArrayList<HtmlNode> getParentNodes(@NotNull HtmlNode container, @Nullable HtmlNode node) {
		ArrayList<HtmlNode> nodes = new ArrayList<HtmlNode>();
		while (node != null) {
			nodes.add(node);
			if (node == container) {
				node = null;
			} else {
				node = node.getParent();
			}
		}
		return nodes;
	}

	@NotNull
	private HtmlNode findNode(@NotNull HtmlNode container, @NotNull int[] path) {
		HtmlNode node = container;
		for (int index : path) {
			// Stops at the first step that can't be taken, so a changed tree still yields the
			// deepest node reached.
			if (!(node instanceof HtmlElement)) {
				break;
			}
			HtmlElement htmlElement = (HtmlElement) node;
			if ((index < 0) || (index >= htmlElement.getChildCount())) {
				break;
			}
			node = htmlElement.getChild(index);
		}
		return node;
	}

	@Override
	@Nullable
	public HtmlRangePoint getRestoredPoint(@NotNull HtmlElement container) {
		if (this.path != null) {
			try {
				HtmlNode startNode = findNode(container, this.path);
				// br, hr and img get a point before the node rather than an offset inside it.
				return isBefore(startNode) ? HtmlRangePoint.createBefore(startNode) : new HtmlRangePoint(startNode, fixOffsetIfOutOfRange(startNode, this.offset));
			} catch (JavaScriptException e) {
				return null;
			}
		}
		return null;
	}

	private boolean isBefore(@NotNull HtmlNode node) {
		if (!node.is().br() && !node.is().hr() && !node.is().img()) {
			return false;
		}
		return true;
	}

	private int fixOffsetIfOutOfRange(@NotNull HtmlNode node, int offset) {
		return Math.min(offset, node.getMaxOffset());
	}

}
