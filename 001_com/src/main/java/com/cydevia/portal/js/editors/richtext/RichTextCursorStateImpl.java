/*
 * Captures the rich text editor's current selection as child-index paths from the body plus
 * offsets, so that it can be rebuilt later by looking the nodes up again; restore() puts it back
 * together with the scroll position. The constructor records the paths once, and restore() walks
 * them back with findNode, clamps the offsets and sets a single-range selection. Paths count each
 * run of adjacent text nodes as one child and add the lengths of earlier text siblings to the
 * offset, so a saved position still points at the same character if those text nodes are later
 * merged.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.RangySelection;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;

public class RichTextCursorStateImpl implements RichTextCursorState {

	private RichTextScrollState scrollState;
	private final JSRichTextEditor editor;
	/**
	 * Child indices from body down to the start container. It is null when there was no usable
	 * range or capture failed, and restore() then only restores scrolling.
	 */
	private int[] startPath;
	private int startOffset;
	/**
	 * Stays null for a collapsed range, which restore() turns into a caret at the start.
	 */
	private int[] endPath;
	private int endOffset;
	/**
	 * Static, so it is shared by every instance. On MSIE, restore() writes it and the constructor
	 * reads it back.
	 */
	private static RangyRange lastRestoredRange;
	
	public RichTextCursorStateImpl(JSRichTextEditor editor) {
		this.editor = editor;
		RangySelection selection = null;
		try {
			// Any failure to get the selection is ignored; the range is still read below.
			selection = editor.getRangySelection();
		} catch (Exception e) {}
		if (selection != null) {
			selection.refresh();
		}
		RangyRange range = editor.getRangyRange();
		// A range whose start container belongs to another document is treated as no range.
		if (range != null && range.getStartContainer().getOwnerDocument() == editor.getDocument()) {
			try {
				if (JSUtil.isMSIE && lastRestoredRange != null) {
					BodyElement body = editor.getDocument().getBody();
					Node topStart = RichTextDOMUtils.getTopLevelParentNode(range.getStartContainer());
					Node topEnd = RichTextDOMUtils.getTopLevelParentNode(range.getEndContainer());
					// On MSIE, a range that starts at offset 0 and whose ends lie in the body's
					// first and last top-level children (with more than one child) is replaced by
					// the range this class last restored.
					if (body.getChildCount() > 1 && range.getStartOffset() == 0 && body.getFirstChild() == topStart
							&& body.getLastChild() ==topEnd) {
						range = lastRestoredRange;
					}
				}
				int[] offsetAdjustment = new int[1];
				startPath = getNodePath(range.getStartContainer(), offsetAdjustment);
				startOffset = range.getStartOffset() + offsetAdjustment[0];
				if (!range.isCollapsed()) {
					endPath = getNodePath(range.getEndContainer(), offsetAdjustment);
					endOffset = range.getEndOffset() + offsetAdjustment[0];
				}
			} catch (Exception e) {
				endPath = null;
				startPath = null;
				endOffset = 0;
				startOffset = 0;
			}
		} else {
			endPath = null;
			startPath = null;
			endOffset = 0;
			startOffset = 0;
		}
		scrollState = new RichTextScrollState(editor);
	}
	
	/**
	 * Returns one index per step from body down to node, counting each run of adjacent text nodes
	 * as a single child. It writes into offsetAdjustment[0] the total length of the text nodes
	 * just before node in its run; only the last level's value survives. Example: for body
	 * children T1, T2, E, T3, T2 gets index 0 with adjustment len(T1), E gets 1, and T3 gets 2
	 * with adjustment 0.
	 */
	private int[] getNodePath(Node node, int[] offsetAdjustment) {
		offsetAdjustment[0] = 0;
		BodyElement body = editor.getDocument().getBody();
		ArrayList<Node> path = new ArrayList<Node>();
		while (node != null) {
			path.add(node);
			if (node == body) {
				node = null;
			} else {
				node = node.getParentNode();
			}
		}
		if (path.isEmpty()) {
			return new int[]{};
		}
		// The topmost node of the chain needs no index, hence one entry fewer than the chain.
		int[] ret = new int[path.size() - 1];
		for (int i = path.size() - 1, k = 0; i > 0; i--, k++) {
			Node parent = path.get(i);
			Node child = path.get(i - 1);
			int textNodes = 0;
			int textNodesLength = 0;
			Node candidate = parent.getFirstChild();
			
			for (int j = 0; candidate != null; j++) {
				// Node type 3 is a text node. A non-text sibling resets the run length; right after
				// a run it takes back one count, so textNodes holds the text nodes merged away.
				if (candidate.getNodeType() == 3) {
					textNodes++;
					textNodesLength += candidate.getNodeValue().length();
				} else {
					if (j > 0 && candidate.getPreviousSibling().getNodeType() == 3) {
						textNodes--;
					}
					textNodesLength = 0;
				}
				if (child == candidate) {
					// Subtracts the text nodes that merge into earlier ones; a text child still
					// keeps the first member of its own run.
					ret[k] = j - (candidate.getNodeType() == 3 ? textNodes - 1 : textNodes);
					offsetAdjustment[0] = textNodesLength;
					if (candidate.getNodeType() == 3) {
						offsetAdjustment[0] -= candidate.getNodeValue().length();
					}
					break;
				}
				candidate = candidate.getNextSibling();
			}
		}
		return ret;
	}
	
	/**
	 * Follows the indices from body and stops at the first one that is out of range, so a path
	 * that no longer fits the DOM yields the deepest node it could reach.
	 */
	private Node findNode(int[] path) {
		Node node = editor.getDocument().getBody();
		for (int i : path) {
			if (i < 0 || i >= node.getChildCount()) {
				break;
			}
			Node newChild = node.getChild(i);
			if (newChild == null) {
				break;
			}
			node = newChild;
		}
		return node;
	}
	
	public void restore() {
		if (startPath != null) {
			try {
				RangyRange range = editor.createRangyRange();
				Node startNode = findNode(startPath);
				setRangeBoundaryWithCheck(range, true, startNode, startOffset);
				if (endPath == null) {
					range.setEnd(range.getStartContainer(), range.getStartOffset());
				} else {
					Node endNode = findNode(endPath);
					setRangeBoundaryWithCheck(range, false, endNode, endOffset);
				}
				if (JSUtil.isMSIE) {
					lastRestoredRange = range;
				}
				RangySelection selection = editor.getRangySelectionSharedInTansaction();
				selection.setSingleRange(range);
			} catch (JavaScriptException e) {}
		}
		scrollState.restore();
	}
	
	/**
	 * BR, HR and IMG boundaries are placed before the node itself rather than at an offset inside
	 * it.
	 */
	private void setRangeBoundaryWithCheck(RangyRange range, boolean start, Node node, int myOffset) {
		if (RichTextDOMUtils.isBR(node) || RichTextDOMUtils.isHR(node) || RichTextDOMUtils.isImg(node)) {
			if (start) {
				range.setStartBefore(node);
			} else {
				range.setEndBefore(node);
			}
		} else {
			if (start) {
				range.setStart(node, fixOffsetIfOutOfRange(node, myOffset));
			} else {
				range.setEnd(node, fixOffsetIfOutOfRange(node, myOffset));
			}
		}
	}

	/**
	 * Offsets past the node's text length or child count fall back to 0, while an offset exactly
	 * at the end is kept. For the text "abc", 3 stays 3 and 5 becomes 0.
	 */
	private int fixOffsetIfOutOfRange(Node node, int myOffset) {
		if (node.getNodeType() == 3) {
			if (node.getNodeValue().length() < myOffset) {
				return 0;
			}
		} else {
			if (node.getChildCount() < myOffset) {
				return 0;
			}
		}
		return myOffset;
	}
}
