/*
 * Captures the editor document's vertical and horizontal scroll offsets when constructed, and
 * restore() writes those same offsets back, so a caller can save the view before changing content
 * and return to it afterwards.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Document;

public class RichTextScrollState {
    private JSRichTextEditor editor;
    private int scrollTop;
    private int scrollLeft;

    public RichTextScrollState(JSRichTextEditor editor) {
        this.editor = editor;
        Document document = editor.getDocument();
        this.scrollTop = document.getScrollTop();
        this.scrollLeft = document.getScrollLeft();
    }

    public void restore() {
        Document document = editor.getDocument();
        document.setScrollTop(scrollTop);
        document.setScrollLeft(scrollLeft);
    }
}
