/*
 * Base for helpers that inspect or move the cursor in a rich text editor. It keeps the editor and
 * the editor's selection helper, and it forwards range, selection, transaction, scroll-state and
 * DOM-event-suppression requests to the editor. Subclasses reach the editor only through these
 * protected methods. getSelection and getRangyRangeSharedInTansaction go to the editor's
 * shared-in-transaction accessors, while createRange and createTextRange use the editor's factory
 * methods.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.RangySelection;
import com.cydevia.alm.ui.client.gwt.TextRange;
import com.cydevia.alm.ui.shared.Closure;
import com.cydevia.reina.web.js.util.JSUtil;

public abstract class CursorDelegate {

	private final JSRichTextEditor editor;
	protected final IRichTextEditorHelper helper;

	public CursorDelegate(JSRichTextEditor editor) {
		this.editor = editor;
		this.helper = editor.getSelectionHelper();
	}

	protected RangyRange createRange() {
		return editor.createRangyRange();
	}

	protected RangyRange getRangyRangeSharedInTansaction() {
		return editor.getRangyRangeSharedInTansaction();
	}

	protected RangySelection getSelection() {
		return editor.getRangySelectionSharedInTansaction();
	}

	protected TextRange createTextRange() {
		return editor.createTextRange();
	}

	protected void startSelectionTransaction() {
		editor.startSelectionTransaction();
	}

	protected void finishSelectionTransaction() {
		editor.finishSelectionTransaction();
	}

	protected RichTextScrollState createScrollState() {
		return new RichTextScrollState(editor);
	}

	/**
	 * Only on MSIE can this return true. It does so in two cases: when the shared range starts in
	 * a document other than the editor's own, or has no such document; or when a collapsed range
	 * at offset 0 starts in the body's first child while the document is scrolled 10 or more
	 * pixels down. Every other case returns false.
	 */
	protected boolean isIEWrongSelection() {
		if (! JSUtil.isMSIE) {
			return false;
		}
		
		RangyRange range = getRangyRangeSharedInTansaction();
		Node node = range.getStartContainer();
		Document ownerDocument = node.getOwnerDocument();
		
		if (
			editor.getDocument() == null
			|| editor.getDocument() != ownerDocument
		) {
			// not the current iframe at all
			return true;
		}
	
		// current iframe
		
		if (
			! range.isCollapsed()
			|| range.getStartOffset() != 0
			|| editor.getDocument().getScrollTop() < 10
		) {
			return false;
		} 
		
		BodyElement body = ownerDocument.getBody();
		if (node == body.getFirstChild()) {
			return true;
		}
		
		return false;
	}

	protected <T> T executeIgnoringDOMModificationEvents(Closure<T> closure) {
		return editor.executeIgnoringDOMModificationEvents(closure);
	}
}
