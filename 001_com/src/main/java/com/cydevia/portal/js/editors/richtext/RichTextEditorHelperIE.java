package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.SelectionIE;
import com.cydevia.alm.ui.client.gwt.TextRange;

/**
 * Selection helper for IE, using the legacy TextRange and selection type APIs.
 */
public class RichTextEditorHelperIE extends RichTextEditorHelperBase {

	public RichTextEditorHelperIE(JSRichTextEditor editor) {
		super(editor);
	}

	@Override
	public boolean isIEControlSelection() {
		if (editor.getSelectionIE().getType() == SelectionIE.Type.Control) {
			return true;
		}
		return false;
	}

	@Override
	public RangyRange moveCursorToElement(Element element, boolean start) {
		return moveCursorToElement(element, start, true);
	}

	/**
	 * IE version which will move for beginning one char forward and at the end one char backwards.
	 * 
	 * backOneCharIE -- if true, the end of selection is always moved back by one character, which can cause
	 *  unintended changes in text selection (if selection doesn't end on a character followed by a SPACE)
	 */
	@Override
	public RangyRange moveCursorToElement(Element element, boolean start, boolean backOneCharIE) {
		// moveToElementText can throw for some elements; null is returned then and the selection
		// is left unchanged.
		TextRange range = editor.createTextRange();
		try {
			range.moveToElementText(element);
		} catch (Exception e) {
			return null;
		}
		if (start) {
			// For the start, the range is moved one character in, selected, then moved back one,
			// so the caret ends at the element's first position.
			range.moveStart(TextRange.MoveUnit.character, 1);
		} else if (backOneCharIE) {
			range.moveEnd(TextRange.MoveUnit.character, -1);
		}
		range.collapse(start);
		range.select();

		// move the cursor back by one character at the start
		if (start) {
			moveAndSelect(range, -1);
		}

		// the returned range is collapsed at the start or end of the element contents
		RangyRange rangyRange = editor.createRangyRange();
		rangyRange.selectNodeContents(element);
		rangyRange.collapse(start);
		return rangyRange;

	}

	private void moveAndSelect(TextRange range, int count) {
		range.move(TextRange.MoveUnit.character, count);
		range.select();
	}

	@Override
	public IRichTextEditorHelper.CursorPosition getCursorPosition() {
		// The cursor box is read from a new TextRange and is not checked to be collapsed.
		TextRange range = editor.createTextRange();
		int top = range.getBoundingTop();
		return new IRichTextEditorHelper.CursorPosition(top, top + range.getBoundingHeight(), range.getBoundingLeft());
	}

	@Override
	public String getSelectionPlainText() {
		return editor.createTextRange().getText();
	}

}
