/*
 * Strikethrough toolbar action: it runs the strikeThrough command through RichTextFormatter,
 * disables its button while the selection is in a heading, and maps strike markup to the wiki
 * model. Four forms count as strikethrough: s, strike, del, and a span whose inline
 * text-decoration is line-through. Each of them becomes a WikiFomating node with the '-' marker.
 * Between startUpdateState and finishUpdateState, readStateFrom can only set the disabled flag,
 * never clear it.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.shared.wiki.WikiFomating;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

import java.util.Map;

public class RTFStriked extends RichTextFormatter {

    /**
     * Reset in startUpdateState; once any readStateFrom call finds the selection inside a heading
     * it stays true until finishUpdateState applies it to the button.
     */
    private boolean stateActionDisabled;

    public RTFStriked(JSRichTextEditor editor, JSRichTextToolbar toolbar, IControlContainer controlContainer) {
        super(editor, "strikeThrough", toolbar, controlContainer, "/cydevia/ria/images/RTF/UI_form-strike.gif", "strikeThrough");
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
        // Passed along with the undo snapshot: true when the selection is only a cursor.
        return editor.getSelectionHelper().isSelectionOnlyCursor();
    }

    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        // strike, s and del count by tag name alone. A span counts only if its inline style's
        // text-decoration equals exactly line-through, so a value such as underline line-through,
        // or decoration set by a stylesheet, is not matched.
        if ("s".equals(nodeName) //
                || "strike".equals(nodeName) //
                || "del".equals(nodeName) //
                || ("span".equals(nodeName) && "line-through".equals(domNode.getStyle().getTextDecoration()))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        // In IE and elsewhere the strike tag is the default markup, as the strike command and the
        // wiki rendering (WikiFomating.getTagName) write it; the other strike forms are reported
        // as not default.
        if (isMSIE) {
            if ("s".equals(nodeName) || "del".equals(nodeName)
                    || ("span".equals(nodeName) && "line-through".equals(domNode.getStyle().getTextDecoration()))) {
                return true;
            } else {
                return false;
            }
        } else {
            if ("s".equals(nodeName) || "del".equals(nodeName)
                    || ("span".equals(nodeName) && "line-through".equals(domNode.getStyle().getTextDecoration()))) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        WikiNode result = null;
        if (isFormatingNode(domNode, nodeName)) {
            // Every recognised form, including the default strike tag, maps to the same '-'
            // formatting node.
            result = new WikiFomating('-');
        }
        return result;
    }
}
