/*
 * Abstract base that answers selection queries and moves the cursor in the rich text editor
 * through Rangy ranges and selections taken from the editor. A top level node query goes from the
 * selection's range to its start and end boundary nodes, then walks next siblings to collect every
 * node between them. It then drops nulls, detached nodes and the body. Each cursor move builds a
 * new range, collapses or sets it, and makes it the selection's single range. Range validation
 * checks that each boundary lies inside the editor body and within its container's size before a
 * range is restored.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.RangySelection;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class RichTextEditorHelperBase implements IRichTextEditorHelper {
	protected JSRichTextEditor editor;

	public RichTextEditorHelperBase(JSRichTextEditor editor) {
		this.editor = editor;
	}

	@Override
	public List<Node> getSelectedTopLevelNodes() {
		Node node = getSelectionParentNode();
		// A collapsed cursor whose common ancestor is the body itself sits between top level
		// nodes, so nothing counts as selected.
		if (isSelectionOnlyCursor() && RichTextDOMUtils.isBodyElement(node)) {
			return Collections.emptyList();
		}
		// A null from the helper means the selection has no range at all.
		List<Node> selectedNodes = getSelectedTopLevelNodes2();
		if (selectedNodes == null) {
			return Collections.emptyList();
		}

		Iterator<Node> it = selectedNodes.iterator();
		while (it.hasNext()) {
			Node n = it.next();
			if (n == null) {
				it.remove();
			} else {
				Element parentElement = n.getParentElement();
				if (parentElement == null || RichTextDOMUtils.isBodyElement(n)) {
					// detached nodes and the body itself are not top level nodes
					it.remove();
					continue;
				}
			}
		}

		return selectedNodes;
	}

	/**
	 * Returns null when the selection has no range, and an empty list when the range is missing or
	 * reading its boundaries throws. Otherwise it returns the run of top level nodes from the
	 * start boundary to the end boundary.
	 */
	protected List<Node> getSelectedTopLevelNodes2() {
		RangySelection selection = editor.getRangySelectionSharedInTansaction();
		// no range -> no selection
		if (selection.getRangeCount() == 0) {
			return null;
		}

		RangyRange range = editor.getRangyRangeSharedInTansaction();
		// there is a selection, but without a usable range
		if (range == null) {
			return new ArrayList<Node>();
		}

		Node selectionStart = null, selectionEnd = null;
		try {
			selectionStart = getSelectionTopLevelBoundaryNode(range, true);
			selectionEnd = getSelectionTopLevelBoundaryNode(range, false);
		} catch (JavaScriptException e) {
			// selection can be invalid, in such case return empty list
			return new ArrayList<Node>();
		}

		return getSelectedTopLevelNodes3(selectionStart, selectionEnd);
	}

	/**
	 * When the container is the body, the offset names a child: the start takes the child at the
	 * offset, and the end takes the child before the end offset, clamped at 0. For example, end
	 * offset 3 gives child 2 and end offset 0 gives child 0. Any other container is mapped to its
	 * top level ancestor.
	 */
	private Node getSelectionTopLevelBoundaryNode(RangyRange range, boolean start) {
		Node node = start ? range.getStartContainer() : range.getEndContainer();
		if (RichTextDOMUtils.isBody(node)) {
			return node.getChild(start ? range.getStartOffset() : Math.max(0, range.getEndOffset() - 1));
		}
		return RichTextDOMUtils.getTopLevelParentNode(node);
	}

	/**
	 * Collects the start node and each following sibling up to and including the end node. If the
	 * end is never reached, the walk runs past the last sibling and adds one null, which the
	 * caller removes.
	 */
	protected List<Node> getSelectedTopLevelNodes3(Node selectionStart, Node selectionEnd) {
		List<Node> result = new ArrayList<Node>();
		if (selectionStart == null || selectionEnd == null) {
			return result;
		}
		result.add(selectionStart);
		while (selectionStart != selectionEnd && selectionStart != null) {
			selectionStart = selectionStart.getNextSibling();
			result.add(selectionStart);
		}
		return result;
	}

	@Override
	public Set<EditorNodeKind> getSelectedTopLevelNodeKinds() {
		return EditorNodeKind.getKinds(getSelectedTopLevelNodes());
	}

	/**
	 * Find node on left/right to cursor (it is found when current node direct previous or next sibling
	 * element is found). Return null if node was not found (if cursor is in the middle of text).
	 */
	@Override
	public Node getNodeNextToCursor(boolean backwards) {
		// Only a collapsed selection can have a neighbouring node.
		if (!isSelectionOnlyCursor()) {
			return null;
		}
		RangySelection selection = editor.getRangySelectionSharedInTansaction();
		Node node = selection.getAnchorNode();
		int offset = selection.getAnchorOffset();
		// In a text node the cursor has a neighbour only at the edge it moves toward: backwards
		// needs offset 0, and forwards needs the offset to equal the text length.
		if (node.getNodeType() == Node.TEXT_NODE) {
			int length = node.getNodeValue().length();
			if ((backwards && offset > 0) || (!backwards && offset < length)) {
				return null;
			}
		} else {
			// In an element the offset indexes children, so offset - 1 is the child before the
			// cursor and offset is the child after it.
			if (backwards && offset > 0) {
				return RichTextDOMUtils.findDeepestChild(node.getChild(offset - 1), !backwards);
			} else if (!backwards && offset < node.getChildCount()) {
				return RichTextDOMUtils.findDeepestChild(node.getChild(offset), !backwards);
			}
		}

		// cursor is at the boundary of its node, look for a sibling of the parent
		Node result = RichTextDOMUtils.findParentSibbling(node, backwards);
		if (result == null) {
			return null;
		}
		// a trailing BR is skipped when searching forwards
		if (!backwards && RichTextDOMUtils.isBR(result) && result.getNextSibling() == null) {
			result = RichTextDOMUtils.findParentSibbling(result, backwards);
		}
		return RichTextDOMUtils.findDeepestChild(result, !backwards);

	}

	@Override
	public RangyRange moveCursorAfterNode(Node node) {
		return moveCursorBeforeOrAfterNode(node, false);
	}

	@Override
	public RangyRange moveCursorBeforeNode(Node node) {
		return moveCursorBeforeOrAfterNode(node, true);
	}

	/**
	 * The selection is replaced by this one range, dropping any earlier ranges, and the range is
	 * also returned to the caller.
	 */
	private RangyRange moveCursorBeforeOrAfterNode(Node node, boolean before) {
		RangyRange range = editor.createRangyRange();
		if (before) {
			range.collapseBefore(node);
		} else {
			range.collapseAfter(node);
		}
		editor.getRangySelection().setSingleRange(range);
		return range;

	}

	@Override
	public boolean isSelectionOnlyCursor() {
		return editor.getRangySelectionSharedInTansaction().isCollapsed();
	}

	@Override
	public boolean isIEControlSelection() {
		return false;
	}

	@Override
	public Node getSelectionParentNode() {
		// A JavaScript error while fetching the selection, a range count of zero or a null first
		// range each give null. Only the first range is inspected.
		RangySelection selection;
		try {
			selection = editor.getRangySelectionSharedInTansaction();
		} catch (JavaScriptException e) {
			return null;
		}

		if (selection.getRangeCount() == 0) {
			return null;
		}
		RangyRange range = selection.getRangeAt(0);
		if (range == null) {
			return null;
		}
		return range.getCommonAncestorContainer();
	}

	@Override
	public RangyRange moveCursorAfterCurrentWord(RangyRange currentRange) {
		RangySelection selection = editor.getRangySelection();
		if (selection == null) {
			return null;
		}
		// Without a given range, the current selection is collapsed to its end and its first range
		// is used.
		if (currentRange == null) {
			selection.collapseToEnd();
			currentRange = selection.getRangeAt(0);
		}

		Node anchorNode = currentRange.getStartContainer();
		if (anchorNode.getNodeType() != Node.TEXT_NODE) {
			return currentRange;
		}

		String string = anchorNode.getNodeValue();
		if (string == null) {
			return currentRange;
		}

		int anchorOffset = currentRange.getStartOffset();

		// Moves only when the character before the cursor is not a space, that is, inside or at
		// the end of a word, and then advances to the next space or the end of the text. In "ab
		// cd", offset 1 moves to 2, while offset 3 (after the space) stays put.
		if (anchorOffset > 0 && !isSpaceAt(string, anchorOffset - 1)) {
			while (anchorOffset < string.length() && !isSpaceAt(string, anchorOffset)) {
				anchorOffset++;
			}
		}

		RangyRange range = editor.createRangyRange();
		range.setStart(anchorNode, anchorOffset);
		range.setEnd(anchorNode, anchorOffset);
		selection.setSingleRange(range);
		return range;
	}

	private boolean isSpaceAt(String string, int index) {
		char ch = string.charAt(index);
		// A plain space and a non-breaking space both count as word separators.
		if (ch != ' ' && ch != '\u00A0') {
			return false;
		}
		return true;
	}

	@Override
	public void selectElementContent(Element element) {
		RangyRange range = editor.createRangyRange();
		range.selectNodeContents(element);
		editor.getRangySelection().setSingleRange(range);
	}

	@Override
	public boolean isValidRange(RangyRange range) {
		if (range == null) {
			return false;
		}

		// in case of collapsed range, we don't need endContainer
		if (range.isCollapsed()) {
			return isValidRangeBoundary(range.getStartContainer(), range.getStartOffset());
		} else {
			if (isValidRangeBoundary(range.getStartContainer(), range.getStartOffset())
					&& isValidRangeBoundary(range.getEndContainer(), range.getEndOffset())) {
				return true;
			}
			return false;
		}

	}

	/**
	 * A boundary is valid when the offset is non-negative, the container lies inside the editor
	 * body, and the offset does not exceed the child count for elements or the text length
	 * otherwise. A text node "abc" accepts offsets 0 to 3.
	 */
	private boolean isValidRangeBoundary(Node container, int offset) {
		if (offset < 0) {
			return false;
		}
		if (!RichTextDOMUtils.isInside(container, editor.getDocument().getBody())) {
			return false;
		}
		// for element node, offset can be also after last child (offset == element.getChildCount())
		if (Element.is(container)) {
			if (offset <= container.getChildCount()) {
				return true;
			} else {
				return false;
			}
		} else {
			if (offset <= container.getNodeValue().length()) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public void restoreRangeIfValid(RangyRange range) {
		if (isValidRange(range)) {
			// On MSIE the given range is applied directly; other browsers get a new range built
			// from the same boundary points.
			if (JSUtil.isMSIE) {
				editor.getRangySelection().setSingleRange(range);
			} else {
				// set a fresh copy of the range instead of the given one
				RangyRange newRange = editor.createRangyRange();
				newRange.setStart(range.getStartContainer(), range.getStartOffset());
				newRange.setEnd(range.getEndContainer(), range.getEndOffset());
				editor.getRangySelection().setSingleRange(newRange);
			}
		}
	}

}
