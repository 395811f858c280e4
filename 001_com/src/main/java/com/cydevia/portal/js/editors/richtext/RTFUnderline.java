/*
 * Underline toolbar action for the rich-text editor. It runs the editor's underline command, binds
 * a 'U' shortcut, tells the formatter base which DOM nodes count as underlined, and turns them
 * into wiki underline nodes. A toolbar refresh calls startUpdateState, then readStateFrom, then
 * finishUpdateState; the button ends up disabled if any readStateFrom call found the selection
 * inside a heading.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.shared.wiki.WikiFomating;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

import java.util.Map;

public class RTFUnderline extends RichTextFormatter {

    /**
     * Accumulated across readStateFrom calls, reset by startUpdateState and applied to the button
     * by finishUpdateState.
     */
    private boolean stateActionDisabled;

    public RTFUnderline(JSRichTextEditor editor, JSRichTextToolbar toolbar, IControlContainer controlContainer) {
        super(editor, "underline", toolbar, controlContainer, "/cydevia/ria/images/RTF/UI_underline.gif", "underline"); //$NON-NLS-1$ //$NON-NLS-2$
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
        // The OR keeps the flag set once any call sees a heading, so later nodes cannot clear it.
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
        // Continuation is forced only when the selection is a bare caret, for example toggling
        // underline with no text selected.
        return editor.getSelectionHelper().isSelectionOnlyCursor();
    }

    @Override
    protected JSRichTextEditor.ShortcutKey getShortcutKey() {
        return new JSRichTextEditor.ShortcutKey('U', true, false);
    }

    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        // Matches a u element, or a span whose inline text-decoration is exactly "underline". A
        // span styled "underline overline" fails the equals test and is not matched.
        if (("u".equals(nodeName) //$NON-NLS-1$
                || (("span".equals(nodeName) && "underline".equals(domNode.getStyle().getTextDecoration())))) //$NON-NLS-1$ //$NON-NLS-2$
        ) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        // Only the styled-span form is reported as non-default; a plain u element returns false
        // here.
        if (("span".equals(nodeName) && "underline".equals(domNode.getStyle().getTextDecoration()))) { //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        }
        return false;
    }

    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        WikiNode result = null;

        if (isFormatingNode(domNode, nodeName)) {
            // '_' is the wiki underline marker. Any node that is not underlined yields null.
            result = new WikiFomating('_');
        }
        return result;
    }
}
