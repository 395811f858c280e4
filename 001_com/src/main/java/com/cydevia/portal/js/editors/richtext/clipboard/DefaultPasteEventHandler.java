/*
 * Handles paste by redirecting it into a hidden container and then moving the result into the
 * editor. handleBefore refuses while an IE control selection is active. Otherwise it takes an undo
 * snapshot, creates the container and selects its content. The container is filled either by the
 * browser or by tryExecuteManually. handleAfter repairs image sources on IE9, restores the
 * selection and inserts the container's HTML at it. handleBefore must run first, since it sets the
 * container the other methods use.
 */
package com.cydevia.portal.js.editors.richtext.clipboard;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.SelectionIE;
import com.cydevia.portal.js.editors.richtext.IRichTextEditorHelper;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.reina.web.js.util.JSUtil;

public class DefaultPasteEventHandler extends AbstractClipboardEventHandler {

    public DefaultPasteEventHandler(JSRichTextEditor editor) {
        super(editor);
    }

    @Override
    public boolean handleBefore() {
        if (checkIfInsideNonEditableElement()) {
            // False tells the caller to bypass this handler for the event.
            return false;
        }
        if (editor.undoRedoHandler != null) {
            editor.undoRedoHandler.snapshot(false);
        }
        editor.restoreIESelection();
        IRichTextEditorHelper helper = editor.getSelectionHelper();
        // With a null reference node, IE placement depends only on the currently selected
        // top-level nodes and otherwise falls back to the end of body.
        container = createTemporaryContainer(null);
        // Selecting the container's content moves the selection out of the document, so the pasted
        // content goes into the container.
        helper.selectElementContent(container);
        return true;
    }

    private boolean checkIfInsideNonEditableElement() {
        if (JSUtil.isMSIE && editor.getSelectionIE().getType() == SelectionIE.Type.Control) {
            // pasting is not possible while a control is selected in IE
            return true;
        }
        return false;
    }

    @Override
    public boolean tryExecuteManually(String htmlToPaste) {
        // Replaces any existing container content; the container must already exist from
        // handleBefore.
        container.setInnerHTML(htmlToPaste);
        return true;
    }

    @Override
    public void handleAfter() {
        exploreAndFixImagesIE9();
        // The selection was moved into the container during handleBefore, so it is restored before
        // the HTML is inserted.
        editor.restoreIESelection();
        moveHTMLFromContainerToSelectionAndCursorAfter();
    }

    private void exploreAndFixImagesIE9() {
        if (!CydeviaGWTUtil.isIE9()) {
            return;
        }
        CydeviaGWTUtil.visitDOMElements(container, new CydeviaGWTUtil.DefaultDOMVisitor() {
            @Override
            public boolean visit(Node node) {
                // The container itself is skipped; every element inside it is passed to
                // exploreAndFixElement.
                if (Element.is(node) && node != container) {
                    Element element = Element.as(node);
                    return exploreAndFixElement(element);
                } else {
                    return true;
                }
            }
        });
    }

    private boolean exploreAndFixElement(Element element) {
        fixImgWithJavascriptPrefix(element);
        return true;
    }

    /**
     * Checks any element's src, not only images. For example, "javascript:pic.png" loses its
     * 11-character prefix and becomes "pic.png".
     */
    protected void fixImgWithJavascriptPrefix(Element element) {
        // IE9 prefixes the src of pasted pictures with "javascript:"
        final String srcAttribute = "src";
        String imgSrc = element.getAttribute(srcAttribute);
        String prefixToRemove = "javascript:";
        if (imgSrc.startsWith(prefixToRemove)) {
            element.setAttribute(srcAttribute, imgSrc.substring(prefixToRemove.length()));
        }
    }

    @Override
    public void dispose() {
        // Removal runs on delayed timers, not immediately.
        removeContainer(true);
    }

}
