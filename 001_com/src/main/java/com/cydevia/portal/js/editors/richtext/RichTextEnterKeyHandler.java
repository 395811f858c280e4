package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.ParagraphElement;
import com.google.gwt.event.dom.client.KeyEvent;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.RangySelection;
import com.cydevia.reina.web.js.util.JSUtil;

/**
 * Handles Enter inside headings and list items; returning true means the key event should be
 * cancelled.
 */
public class RichTextEnterKeyHandler {

	private JSRichTextEditor editor;

	public RichTextEnterKeyHandler(JSRichTextEditor editor) {
		this.editor = editor;
	}

	public static boolean handleInHeading(JSRichTextEditor editor, Element heading, KeyEvent<?> event) {
		// Taken before the DOM changes so the whole Enter can be undone as one step.
		if (editor.undoRedoHandler != null) {
			editor.undoRedoHandler.snapshot();
		}
		// If the cursor is not at the end of line with the text take the text after cursor
		// and set to the first paragraph besides the heading.
		boolean handleTextAfterCursor = !editor.getCursorPositionDetector().isCursorAtEndOfHeading();
		// Create the new paragraph element
		ParagraphElement pe = appendParagraphAfter(editor, heading, handleTextAfterCursor);
		// Move the cursor to the line of the new paragraph.
		RangyRange range = editor.createRangyRange();
		range.setStart(pe, 0);
		range.setEnd(pe, 0);
		editor.getRangySelection().setSingleRange(range);
		return true;
	}

	// return true if the enter key was handled here and the event should be cancelled
	// false -> original behaviour
	protected boolean handle(KeyEvent<?> event) {

		Node selectionParent = editor.getSelectionHelper().getSelectionParentNode();
		Node node = selectionParent;

		// Only an enter inside a list item is handled here.
		// If a list or table element is found first, do nothing -> no event is consumed
		while (node != null && !RichTextDOMUtils.isBody(node)) {
			if (Element.is(node)) {
				Element e = Element.as(node);
				String tagName = e.getTagName();
				if ("li".equalsIgnoreCase(tagName)) {
					// delete selection first
					deleteSelection();
					if (handleInListItem((Element) node)) {
						return true;
					}
					break;
				} else if (RichTextDOMUtils.isListTag(tagName)
						|| RichTextDOMUtils.isTableTag(tagName)) {
					break;
				}
			}
			node = node.getParentElement();
		}

		return false;
	}

	private void deleteSelection() {
		if (!editor.getSelectionHelper().isSelectionOnlyCursor()) {
			RangySelection selection = editor.getRangySelection();
			selection.deleteFromDocument();
		}
	}

	/**
	 * handle new line in list item
	 * 
	 * @param listItem
	 *            LI element where selection is
	 * @return true if event was consumed and should be cancelled
	 */
	private boolean handleInListItem(Element listItem) {
		// the inner HTML is checked as well, only up to the first <br>
		String text = listItem.getInnerText();
		String listItemHtml = listItem.getInnerHTML();
		// Only the HTML before the first <br> counts, so an item holding just a trailing <br> is
		// treated as empty.
		if (listItemHtml != null && listItemHtml.contains("<br>")) {
			String[] split = listItemHtml.split("<br>");
			if (split != null && split.length > 0) {
				// Takes only text before <br>
				listItemHtml = split[0];
			} else {
				// Sets innerHTML to empty
				listItemHtml = "";
			}
		}

		// the list item is handled only if both its text and its html (before the first <br>) are empty
		if ((text == null || text.trim().isEmpty()) && (listItemHtml == null || listItemHtml.trim().isEmpty())) {
			// find the closest parent list; stop at a second list above it or at the body
			Node listNdoe = null;
			Node node = listItem;
			// Only the nearest enclosing list is kept; the walk ends at the next list above it or
			// at the body.
			done: while (node != null && !RichTextDOMUtils.isBody(node)) {

				if (RichTextDOMUtils.isListElement(node)) {
					if (listNdoe != null) {
						// second subsequent list
						break done;
					}
					listNdoe = node;
				}
				node = node.getParentNode();
			}
			// Remove the empty list item and creates a new line. -> handleInEmptyListItem
			return handleInEmptyListItem(listItem, listNdoe);
		} else {
			return false;
		}
	}

	/**
	 * manage empty list item. Moves it out of its parent list and places the cursor
	 * at the outdented element.
	 * 
	 * @param listItem
	 *            for example <li>
	 * @param listNode
	 *            LI parent (it can be <ol> or <ul> element)
	 */
	private boolean handleInEmptyListItem(Element listItem, Node listNode) {

		// Read before outdenting, since the item is moved out of this parent below.
		Node parentListEl = listItem.getParentNode();
		// if the list is inside a paragraph, a br is added instead of a new paragraph
		Node listNodeParent = RichTextDOMUtils.getTopLevelParentNode(listNode);
		// When the list's top level block is a p, a br is inserted instead of a new paragraph,
		// because a p cannot be nested in a p.
		boolean listItemICellOrWI = RichTextDOMUtils.isP(listNodeParent);
		Element listItemToSetCursor = outdentEmptyListItem(listItem, listNode, listItemICellOrWI);
		positionCursorToMovedListItem(listItemToSetCursor);
		// The list the item came from can be left empty after the move, so it is removed.
		if (!parentListEl.hasChildNodes()) {
			// Removes old empty list.
			parentListEl.removeFromParent();
		}
		return true;
	}

	private void positionCursorToMovedListItem(Element listItemToSetCursor) {
		if (CydeviaGWTUtil.isIE8()) {
			// IE8: the cursor is placed before the moved element
			editor.getSelectionHelper().moveCursorBeforeNode(listItemToSetCursor);
		} else if (RichTextDOMUtils.isP(listItemToSetCursor) || RichTextDOMUtils.isListItem(listItemToSetCursor)) {
			// p or li: move the cursor to the start of its content
			editor.getSelectionHelper().moveCursorToElement(listItemToSetCursor, true);
		} else {
			// other elements (br): the cursor is placed before the element
			editor.getSelectionHelper().moveCursorBeforeNode(listItemToSetCursor);
		}
	}

	private Element outdentEmptyListItem(Element listItem, Node listNode, boolean insideWIOrParagraph) {
		Element listItemToSetCursor;
		// The list is normalised before top-level status and siblings are read, since both depend
		// on its structure.
		RTFListBase.fixIndentedListToBrowserLike(listNode);
		boolean topLevelItem = !RichTextDOMUtils.isListElement(listNode.getParentNode());
		// Three cases: last item, first item, or an item in the middle, which splits the list in
		// two.
		if (listItem.getNextSibling() == null) {
			// Last list item in the list element. Removes the list item. Adds a new paragraph (p or br).
			// If it is not top level, the list item is moved after its list
			listItem.removeFromParent();
			if (topLevelItem) {
				if (insideWIOrParagraph) {
					// Inside a paragraph. Adds a br element after the current list.
					listItemToSetCursor = appendBRAfter(Element.as(listNode), false);
				} else {
					// Adds a paragraph after the element list.
					listItemToSetCursor = appendParagraphAfter(editor, Element.as(listNode), false);
				}
				if (!listNode.hasChildNodes()) {
					listNode.removeFromParent();
				}
			} else {
				// Nested list. Moves the list item after its list (or replaces the emptied list).
				listItemToSetCursor = listItem;
				if (!listNode.hasChildNodes()) {
					listNode.getParentElement().replaceChild(listItem, listNode);
				} else {
					listNode.getParentElement().insertAfter(listItem, listNode);
				}
			}
		} else if (listItem.getPreviousSibling() == null) {
			// When first item in the list we just remove it from the parent. If it is
			// top level, a new paragraph (p or br) is appended after the node preceding the list.
			// If it is not top level, the list item is moved in front of its list
			listItem.removeFromParent();
			if (topLevelItem) {
				Node previous = listNode.getPreviousSibling();
				Element anchor = Element.as(previous != null ? previous : listNode);
				if (insideWIOrParagraph) {
					// The new line goes after the node before the list (or is moved in front of the
					// list when nothing precedes it), so it ends up above the list.
					listItemToSetCursor = appendBRAfter(anchor, false);
				} else {
					listItemToSetCursor = appendParagraphAfter(editor, anchor, false);
				}
				if (previous == null) {
					listNode.getParentNode().insertBefore(listItemToSetCursor, listNode);
				}
			} else {
				listItemToSetCursor = listItem;
				listNode.getParentElement().insertBefore(listItem, listNode);
			}
		} else {
			listItemToSetCursor = splitParentListAndInsertBetween(listItem, listNode, topLevelItem, insideWIOrParagraph);
		}
		return listItemToSetCursor;
	}

	private Element splitParentListAndInsertBetween(Element listItem, Node listNode, boolean topLevelItem, boolean insideWIOrParagraph) {
		Element listItemToSetCursor;
		// When the cursor is in the middle of the list. The rest of the list (after current item) is moved to a new list.
		// The new paragraph (p or br) or the moved list item will be between
		// the lists.
		boolean isOl = "ol".equalsIgnoreCase(listNode.getNodeName());
		Element newListEl;
		if (isOl) {
			newListEl = listItem.getOwnerDocument().createOLElement();
		} else {
			newListEl = listItem.getOwnerDocument().createULElement();
		}
		// li after the current one.
		Node current = listItem.getNextSibling();
		// listItem.getNextSibling() is read again each time because moving a node drops it from
		// the old list; the loop ends when no item follows listItem.
		newListEl.insertFirst(current);
		Node next = listItem.getNextSibling();
		while (next != null) {
			// Moves list items to the new list
			newListEl.insertAfter(next, current);
			current = next;
			next = listItem.getNextSibling();
		}
		if (topLevelItem) {
			// Removes the current list item
			listItem.removeFromParent();
			// Adds a paragraph (p or br)
			if (insideWIOrParagraph) {
				listItemToSetCursor = appendBRAfter(Element.as(listNode), false);
			} else {
				listItemToSetCursor = appendParagraphAfter(editor, Element.as(listNode), false);
			}
		} else {
			// Moves the list item after its list
			listItemToSetCursor = listItem;
			listNode.getParentElement().insertAfter(listItem, listNode);
		}
		// Inserts the new list into the parent element
		listNode.getParentElement().insertAfter(newListEl, listItemToSetCursor);
		return listItemToSetCursor;
	}

	private static ParagraphElement appendParagraphAfter(JSRichTextEditor editor, Element element, boolean handleTextAfterCursor) {
		ParagraphElement pElement = editor.getDocument().createPElement();
		// The paragraph is inserted before content is moved, so the extracted text lands right
		// after the original element.
		element.getParentElement().insertAfter(pElement, element);

		if (handleTextAfterCursor) {
			Node contents = extractContentAfterCursorImpl(editor, element);
			if (contents != null && contents.hasChildNodes()) {
				pElement.appendChild(contents);
			}
		}
		String html = pElement.getInnerHTML();
		// An empty paragraph gets placeholder content so it keeps a line height and can hold the
		// cursor.
		if (html == null || html.trim().isEmpty()) {
			// an empty paragraph gets placeholder content
			if (JSUtil.isMSIE) {
				pElement.setInnerHTML("<span></span>");
			} else {
				pElement.setInnerHTML("<br>");
			}
		}
		return pElement;
	}

	private Element appendBRAfter(Element element, boolean handleTextAfterCursor) {
		Element brElement = editor.getDocument().createBRElement();
		element.getParentElement().insertAfter(brElement, element);
		if (handleTextAfterCursor) {
			Node contents = extractContentAfterCursorImpl(editor, element);
			if (contents != null && contents.hasChildNodes()) {
				brElement.appendChild(contents);
			}
		}
		return brElement;
	}

	private static Node extractContentAfterCursorImpl(JSRichTextEditor editor, Element element) {
		return extractContentAfterCursorImpl(editor, element, false);
	}

	private static Node extractContentAfterCursorImpl(JSRichTextEditor editor, Element element, boolean doNotRemove) {
		RangyRange range = editor.getRangyRange();
		if (range == null) {
			return null;
		}
		Node lastChild = null;
		// In Firefox a trailing non-text child, such as a br, is left out of the range so it stays
		// in the original element.
		if (JSUtil.isFF) {
			// Gets the last child node from the current element.
			Node child = element.getLastChild();
			String nodeValue = child.getNodeValue();
			if (nodeValue == null) {
				// The last child is not a text node (e.g. span or br); in FF the range
				// ends before it so that it stays in the current element.
				lastChild = child;
			}
		}
		if (lastChild != null) {
			range.setEndBefore(lastChild);
		} else {
			// Sets the end of the current range to the end of the current node.
			// The content after cursor will be in the new paragraph.
			RangyRange r = editor.createRangyRange();
			r.selectNodeContents(element);
			// The range end is set to the end of the element, so everything from the cursor to the
			// element's end is taken.
			range.setEnd(r.getEndContainer(), r.getEndOffset());
		}
		if (doNotRemove) {
			return range.cloneContents();
		} else {
			return range.extractContents();
		}
	}
}
