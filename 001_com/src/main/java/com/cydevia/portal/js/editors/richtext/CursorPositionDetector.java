/*
 * Answers where a collapsed cursor sits relative to headings. The cursor can be at the start, end,
 * top or bottom edge inside a heading; directly next to, above or below a heading while in a
 * neighbouring top-level node; or before the last image of a paragraph. Logical checks climb from
 * the node next to the cursor and compare it with the siblings of its top-level ancestor. Visual
 * checks compare the pixel offsets of a temporary span, placed at the selection's first range,
 * with the element's edges.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.SpanElement;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.RangySelection;

import java.util.List;

public class CursorPositionDetector extends CursorDelegate {

	public CursorPositionDetector(JSRichTextEditor editor) {
		super(editor);
	}

	/**
	 * True only for a collapsed selection whose anchor's top-level ancestor is a heading. Every
	 * check except isCursorBeforeLastImageInParagraph starts here, either requiring this or ruling
	 * it out.
	 */
	private boolean isCursorInsideHeading() {
		RangySelection selection = getSelection();

		if (!selection.isCollapsed()) {
			return false;
		}

		Node anchorNode = selection.getAnchorNode();

		Node topLevelParentNode = RichTextDOMUtils.getTopLevelParentNode(anchorNode);

		return RichTextDOMUtils.isHeading(topLevelParentNode);
	}

	public boolean isCursorAtStartOfHeading() {
		if (!isCursorInsideHeading()) {
			return false;
		}

		RangySelection selection = getSelection();
		Node anchorNode = selection.getAnchorNode();
		Node topLevelParentNode = RichTextDOMUtils.getTopLevelParentNode(anchorNode);

		// Succeeds when the node on the before side, or one of its ancestors below body, is the
		// previous sibling of the heading's top-level node. An empty temporary element is stepped
		// back over first, and with no such node the anchor itself is climbed.
		Node node = helper.getNodeNextToCursor(true);
		if (node != null && !node.hasChildNodes() && ModuleHomeMacroUtil.isTemporaryElement(node)) {
			node = node.getPreviousSibling(); 
		}

		if (node == null) {
			node = anchorNode;
		}

		Node previousSibling = topLevelParentNode.getPreviousSibling();

		while (node != null && !RichTextDOMUtils.isBody(node)) {
			if (node == previousSibling) {
				return true;
			}

			node = node.getParentNode();
		}

		return false;
	}

	public boolean isCursorAtEndOfHeading() {
		if (!isCursorInsideHeading()) {
			return false;
		}

		RangySelection selection = getSelection();
		Node anchorNode = selection.getAnchorNode();
		Node topLevelParentNode = RichTextDOMUtils.getTopLevelParentNode(anchorNode);

		// This mirrors the start check. The after-side node, or the anchor if there is none, moves
		// forward past an empty temporary element and must then lie inside the heading's next
		// sibling.
		Node nodeNextToCursor = helper.getNodeNextToCursor(false);

		if (nodeNextToCursor == null) {
			nodeNextToCursor = anchorNode;
		}

		if (!nodeNextToCursor.hasChildNodes() && ModuleHomeMacroUtil.isTemporaryElement(nodeNextToCursor)) {
			nodeNextToCursor = nodeNextToCursor.getNextSibling(); 
		}

		return isNodeAfter(nodeNextToCursor, topLevelParentNode);
	}

	/**
	 * Climbs from node up to, but not into, body. It is true when node or any of its ancestors is
	 * the next sibling of topLevelParentNode. A null node, or a null next sibling at the end of
	 * the document, gives false.
	 */
	protected boolean isNodeAfter(Node node, Node topLevelParentNode) {
		Node nextSibling = topLevelParentNode.getNextSibling();

		while (node != null && !RichTextDOMUtils.isBody(node)) {
			if (node == nextSibling) {
				return true;
			}
			node = node.getParentNode();
		}

		return false;
	}

	public boolean isCursorRightAfterHeading() {
		return isCursorNextToHeading(true);
	}

	public boolean isCursorRightBeforeHeading() {
		return isCursorNextToHeading(false);
	}

	public boolean isCursorNextToHeading(boolean after) {

		// after == true: the heading is the sibling preceding the current node,
		// after == false: the heading is the sibling following it

		if (isCursorInsideHeading()) {
			return false;
		}

		// Requires exactly one selected top-level node whose element-or-text neighbour on the
		// requested side is a heading. The node next to the cursor on that side must then have
		// that heading as its top-level parent.
		List<Node> selectedTopLevelNodes = helper.getSelectedTopLevelNodes();

		if (selectedTopLevelNodes.size() != 1) {
			return false;
		}

		Node currentNode = selectedTopLevelNodes.get(0);

		Node nextSibling = ModuleHomeMacroUtil.getSiblingElementOrTextNode(currentNode, after);
		if (!RichTextDOMUtils.isHeading(nextSibling)) {
			return false;
		}

		Node nodeNextToCursor = helper.getNodeNextToCursor(after);

		if (nodeNextToCursor == null) {
			return false;
		}

		Node parentNode = RichTextDOMUtils.getTopLevelParentNode(nodeNextToCursor);
		if (parentNode == nextSibling) {
			return true;
		}

		return false;
	}

	public boolean isCursorAtTopOfHeading() {
		return isCursorAtTopOrBottomOfHeading(true);
	}

	public boolean isCursorAtBottomOfHeading() {
		return isCursorAtTopOrBottomOfHeading(false);
	}

	public boolean isCursorAtTopOrBottomOfHeading(boolean top) {

		// a temporary "|" span is inserted at the cursor position to measure
		// where the cursor is visually; the span is always removed afterwards

		if (!isCursorInsideHeading()) {
			return false;
		}

		if (helper.getSelectedTopLevelNodes().size() != 1) {
			return false;
		}

		Node cursorNode = helper.getSelectedTopLevelNodes().get(0);
		Element element = Element.as(cursorNode);

		Document ownerDocument = element.getOwnerDocument();
		SpanElement cursorSpan = ownerDocument.createSpanElement();
		cursorSpan.setInnerHTML("|");

		RangySelection selection = getSelection();

		try {
			RangyRange range = selection.getRangeAt(0);
			range.insertNode(cursorSpan);

			// Headings allow 14 pixels and other elements 10. Example: with a heading top at 200
			// and the span top at 212, 212-200=12 < 14, so the cursor counts as being on the top
			// row.
			int padding = RichTextDOMUtils.isHeading(element) ? 14 : 10;
			if (top) {
				return checkCursorTop(cursorSpan, element.getAbsoluteTop(), padding);
			}

			int bottom = element.getAbsoluteBottom();
			return checkCursorBottom(cursorSpan, bottom, padding);

		} finally {
			cursorSpan.removeFromParent();
		}
	}

	protected boolean checkCursorTop(final SpanElement cursorSpan,
			int elementTop, int padding) {

		// Example: element top 100, span top 130, padding 14, so the difference of 30 fails. If a
		// taller image on the same row starts at 105, findRowTop returns 105 and 5 < 14 succeeds.
		int cursorTop = cursorSpan.getAbsoluteTop();
		if (cursorTop - elementTop < padding) {
			return true;
		}

		// fall back to the top of the row the cursor span lies in
		cursorTop = findRowTop(cursorSpan);
		if (cursorTop - elementTop < padding) {
			return true;
		}

		return false;
	}

	private int findRowTop(final SpanElement cursorSpan) {
		// A one-element array so the anonymous visitor can lower the result. The result starts at
		// the span's own top, and only elements whose bottom is within 3 pixels of the span's
		// bottom can lower it.
		final int[] result = { cursorSpan.getAbsoluteTop() };
		final int bottom = cursorSpan.getAbsoluteBottom();

		final Node topLevelParentNode = RichTextDOMUtils.getTopLevelParentNode(cursorSpan);

		CydeviaGWTUtil.visitDOMElements(topLevelParentNode, new CydeviaGWTUtil.DefaultDOMVisitor() {

			public boolean visit(Node node) {

				if (node == topLevelParentNode) {
					return true;
				}

				if (!Element.is(node)) {
					return true;
				}

				Element element = Element.as(node);

				// elements whose bottom aligns with the cursor span are on the same row
				if (Math.abs(element.getAbsoluteBottom() - bottom) < 4) {
					int top = element.getAbsoluteTop();
					if (top < result[0]) {
						result[0] = top;
					}
				}

				return true;
			}
		});

		return result[0];
	}

	protected boolean checkCursorBottom(final SpanElement cursorSpan,
			int elementBottom, int padding) {

		// Example: element bottom 300, span bottom 280, padding 14, so the difference of 20 fails.
		// An image following the cursor that ends at 295 gives 5, which succeeds.
		int cursorBottom = cursorSpan.getAbsoluteBottom();
		if (elementBottom - cursorBottom < padding) {
			return true;
		}

		// otherwise compare with the bottom of an image that directly follows the cursor

		Node parentSibbling = RichTextDOMUtils.findParentSibbling(cursorSpan, false);
		if (parentSibbling == null) {
			return false;
		}

		Node deepestChild = RichTextDOMUtils.findDeepestChild(parentSibbling, true);

		if (!RichTextDOMUtils.isImg(deepestChild)) {
			return false;
		}

		cursorBottom = Element.as(deepestChild).getAbsoluteBottom();
		if (elementBottom - cursorBottom < padding) {
			return true;
		}

		return false;
	}

	public boolean isCursorAboveHeading() {
		return isCursorAboveOrBellowHeading(false);
	}

	public boolean isCursorBelowHeading() {
		return isCursorAboveOrBellowHeading(true);
	}

	/**
	 * below=true needs the previous sibling to be a heading and tests whether the cursor is on the
	 * current element's top row. below=false needs the next sibling to be a heading and tests the
	 * bottom row. Both use a fixed 8 pixel tolerance, and the span is removed in finally.
	 */
	public boolean isCursorAboveOrBellowHeading(boolean below) {
		if (isCursorInsideHeading()) {
			return false;
		}

		if (helper.getSelectedTopLevelNodes().size() != 1) {
			return false;
		}

		Node node = helper.getSelectedTopLevelNodes().get(0);

		if (!Element.is(node)) {
			return false;
		}

		Node sibbling = ModuleHomeMacroUtil.getSiblingElementOrTextNode(node, below);
		if (!RichTextDOMUtils.isHeading(sibbling)) {
			return false;
		}

		Element element = Element.as(node);

		Document ownerDocument = node.getOwnerDocument();
		SpanElement cursorSpan = ownerDocument.createSpanElement();
		cursorSpan.setInnerHTML("|");

		RangySelection selection = getSelection();

		try {
			RangyRange range = selection.getRangeAt(0);
			range.insertNode(cursorSpan);

			if (below) {
				return checkCursorTop(cursorSpan, element.getAbsoluteTop(), 8);
			}

			return checkCursorBottom(cursorSpan, element.getAbsoluteBottom(), 8);

		} finally {
			cursorSpan.removeFromParent();
		}
	}

	public boolean isCursorBeforeLastImageInParagraph() {
		if (!helper.isSelectionOnlyCursor()) {
			return false;
		}

		Node topLevelNode = helper.getSelectedTopLevelNodes().get(0);
		if (!Element.is(topLevelNode)) {
			return false;
		}

		Node nodeNextToCursor = helper.getNodeNextToCursor(false);
		if (!RichTextDOMUtils.isImg(nodeNextToCursor)) {
			return false;
		}

		// The image must be the node after the cursor. The leaf reached from it through
		// findParentSibbling and findDeepestChild must already lie in the top-level node that
		// follows the selected one.
		Node parentSibbling = RichTextDOMUtils.findParentSibbling(nodeNextToCursor, false);
		if (parentSibbling == null) {
			return false;
		}

		Node deepestChild = RichTextDOMUtils.findDeepestChild(parentSibbling, true);
		return isNodeAfter(deepestChild, topLevelNode);
	}
}
