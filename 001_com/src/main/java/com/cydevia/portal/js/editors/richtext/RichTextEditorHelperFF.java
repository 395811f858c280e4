/*
 * Firefox-style helper that places the cursor, measures where it is and reads the selected text
 * through Rangy ranges on the editor document. Cursor moves select an element's contents and
 * collapse to one end. The position and the text are read from temporary DOM nodes inserted at the
 * cursor or built from a copy of the selection.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.SpanElement;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.RangySelection;
import com.cydevia.reina.web.js.util.JSUtil;

public class RichTextEditorHelperFF extends RichTextEditorHelperBase {

	public RichTextEditorHelperFF(JSRichTextEditor editor) {
		super(editor);
	}

	@Override
	public RangyRange moveCursorToElement(Element element, boolean start, boolean backOneCharIE) {
		// The extra IE flag has no effect here.
		return moveCursorToElement(element, start);
	}

	@Override
	public RangyRange moveCursorToElement(Element element, boolean start) {
		RangyRange range = editor.createRangyRange();
		range.selectNodeContents(element);
		range.collapse(start);
		editor.getRangySelection().setSingleRange(range);
		return range;
	}

	@Override
	public CursorPosition getCursorPosition() {
		RangyRange range = editor.getRangyRange();
		if (range != null && isSelectionOnlyCursor()) {
			// A temporary empty span inserted at the cursor gives the coordinates: top and left
			// from its position, bottom from its absolute bottom. It is removed before returning.
			// Null is returned when there is no range or the selection is not collapsed.
			SpanElement span = editor.getDocument().createSpanElement();
			range.insertNode(span);
			JSUtil.Point pos = JSUtil.getElementPosition(span, true);
			CursorPosition result = new CursorPosition(pos.y, span.getAbsoluteBottom(), pos.x);
			span.removeFromParent();
			return result;
		} else {
			return null;
		}
	}

	@Override
	public void selectElementContent(Element element) {
		Document document = element.getOwnerDocument();
		// Empty spans are inserted as the element's first and last children, and the range runs
		// from after the first to before the last.
		SpanElement start = document.createSpanElement();
		element.insertFirst(start);
		SpanElement end = document.createSpanElement();
		element.insertAfter(end, element.getLastChild());

		RangyRange range = editor.createRangyRange();

		RangySelection selection = editor.getRangySelection();
		selection.removeAllRanges();
		range.setStartAfter(start);
		range.setEndBefore(end);
		selection.addRange(range);
	}

	@Override
	public String getSelectionPlainText() {
		RangyRange range = editor.getRangyRange();
		if (range == null) {
			return null;
		}
		// The cloned contents go into a detached div, so reading its inner text gives the plain
		// text without changing the document.
		Node cloneContents = range.cloneContents();
		DivElement createDivElement = editor.getDocument().createDivElement();
		createDivElement.appendChild(cloneContents);
		return createDivElement.getInnerText();
	}

}
