/*
 * Implements the italic toolbar button and maps italic DOM nodes to wiki formatting. Across the
 * state calls, the button is disabled when any node in the selection's path sits inside a heading.
 * Conversion treats i, em and spans with italic font-style as italic, and each becomes a
 * WikiFomating node with the '~' marker.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.shared.wiki.WikiFomating;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

import java.util.Map;

public class RTFItalic extends RichTextFormatter {
    /**
     * Set back to false in startUpdateState and only ever ORed to true while nodes are read, so a
     * single heading hit disables the button for the whole pass.
     */
    private boolean stateActionDisabled;

    public RTFItalic(JSRichTextEditor editor, JSRichTextToolbar rtToolbar, IControlContainer toolbar) {
        super(editor, "italic", rtToolbar, toolbar, "/cydevia/ria/images/RTF/UI_italic.gif", "italic");
    }

    @Override
    public boolean isSupportedByBrowser() {
        return true;
    }

    @Override
    public void startUpdateState() {
        super.startUpdateState();
        this.stateActionDisabled = false;
    }

    @Override
    public void readStateFrom(Element domNode, String nodeName) {
        super.readStateFrom(domNode, nodeName);

        // disabled state of action
        JSRichTextToolbar toolbar = editor.getToolbar();
        this.stateActionDisabled = stateActionDisabled || toolbar.isSelectionInsideHeading();
    }

    @Override
    public void finishUpdateState() {
        super.finishUpdateState();
        // disabled
        button.setDisabled(this.stateActionDisabled);
    }

    @Override
    protected boolean canBeExecuted() {
        // Execution is allowed only when the shared simple-formatting check passes for this
        // editor.
        return RichTextAction.isSimpleFormattingEnabled(editor);
    }

    @Override
    protected boolean shouldForceUndoSnapshotContinuation() {
        // cursor action should not break actual undo chain of typing
        return editor.getSelectionHelper().isSelectionOnlyCursor();
    }

    @Override
    protected JSRichTextEditor.ShortcutKey getShortcutKey() {
        // Ctrl+I
        return new JSRichTextEditor.ShortcutKey(73, true, false);
    }

    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        // Accepts both tags and styled spans, so markup produced by different browsers is
        // recognised as italic.
        return "i".equals(nodeName) || "em".equals(nodeName)
                || ("span".equals(nodeName) && "italic".equals(domNode.getStyle().getFontStyle()));
    }

    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        // Which tag counts as non-default depends on the browser: on MSIE, i and italic spans are
        // reported; elsewhere, em and italic spans. The other tag is treated as the default form.
        if (isMSIE)
            return "i".equals(nodeName)
                    || ("span".equals(nodeName) && "italic".equals(domNode.getStyle().getFontStyle()));
        else
            return "em".equals(nodeName)
                    || ("span".equals(nodeName) && "italic".equals(domNode.getStyle().getFontStyle()));
    }

    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        WikiNode result = null;
        if (isFormatingNode(domNode, nodeName)) {
            // Nodes that are not italic return null, so the caller can try other formatters.
            result = new WikiFomating('~');
        }
        return result;
    }

}
