/*
 * Subscript toolbar action: it runs the subscript command through RichTextFormatter, recognises
 * only the exact node name sub as its formatting node, and disables its button when a state update
 * finds the selection inside a heading. It creates no wiki node and reports no markup as
 * non-default.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

import java.util.Map;

public class RTFSubscript extends RichTextFormatter {

    /**
     * Reset in startUpdateState and made sticky by readStateFrom; finishUpdateState applies it to
     * the button.
     */
    private boolean stateActionDisabled;

    public RTFSubscript(JSRichTextEditor editor, JSRichTextToolbar toolbar, IControlContainer controlContainer) {
        super(editor, "subscript", toolbar, controlContainer, "/cydevia/ria/images/RTF/UI_subscript.gif", "subscript");
    }

    @Override
    public boolean isSupportedByBrowser() {
        return true;
    }

    @Override
    public void startUpdateState() {
        super.startUpdateState();
        stateActionDisabled = false;
    }

    @Override
    public void readStateFrom(Element domNode, String nodeName) {
        super.readStateFrom(domNode, nodeName);
        JSRichTextToolbar toolbar = editor.getToolbar();
        stateActionDisabled = stateActionDisabled || toolbar.isSelectionInsideHeading();
    }

    @Override
    public void finishUpdateState() {
        super.finishUpdateState();
        button.setDisabled(stateActionDisabled);
    }

    @Override
    protected boolean canBeExecuted() {
        return RichTextAction.isSimpleFormattingEnabled(editor);
    }

    @Override
    protected boolean shouldForceUndoSnapshotContinuation() {
        // True when the selection is only a cursor, which the undo snapshot receives as its
        // continuation flag.
        return editor.getSelectionHelper().isSelectionOnlyCursor();
    }

    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        return "sub".equals(nodeName);
    }

    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        return false;
    }

    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        // No wiki form exists for subscript here, so the node contributes no WikiNode.
        return null;
    }
}
