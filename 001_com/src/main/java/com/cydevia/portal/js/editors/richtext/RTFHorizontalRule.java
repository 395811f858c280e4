/*
 * Toolbar button that inserts a horizontal rule and is disabled while the selection is inside a
 * heading. The update cycle clears stateActionDisabled, sets it in readStateFrom when the toolbar
 * reports a heading selection, and applies it to the button in finishUpdateState. It creates no
 * wiki nodes and claims no formatting nodes.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

import java.util.Map;

public class RTFHorizontalRule extends RichTextFormatter {

    /**
     * Combined with OR across readStateFrom calls, so once set it stays true until the next
     * startUpdateState.
     */
    private boolean stateActionDisabled;
    
    public RTFHorizontalRule(JSRichTextEditor editor, JSRichTextToolbar toolbar, IControlContainer controlContainer) {
        super(editor, "insertHorizontalRule", toolbar, controlContainer, "/cydevia/ria/images/RTF/UI_hr.gif",
                "InsertHorizontalRule");
    }

    @Override
    public boolean isSupportedByBrowser() {
        return false;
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
        return true;
    }

    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        return null;
    }

    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        return false;
    }

    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        return false;
    }

}
