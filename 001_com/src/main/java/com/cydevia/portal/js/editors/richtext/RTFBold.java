/*
 * Applies bold formatting in the rich text editor and converts bold DOM nodes to wiki markup. It
 * treats b, strong, and a span whose font-weight is bold as bold, and maps each of them to a
 * WikiFomating node with the '*' marker. The toolbar button state is built in three steps:
 * startUpdateState resets the disabled flag, each readStateFrom call ORs in whether the selection
 * lies inside a heading, and finishUpdateState applies the result. The button is therefore
 * disabled whenever any node read during one update falls inside a heading.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.shared.wiki.WikiFomating;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

import java.util.Map;

public class RTFBold extends RichTextFormatter {

    private boolean stateActionDisabled;

    public RTFBold(JSRichTextEditor editor, JSRichTextToolbar toolbar, IControlContainer controlContainer) {
        super(editor, "bold", toolbar, controlContainer, "/cydevia/ria/images/RTF/UI_bold.gif", "bold"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public boolean isSupportedByBrowser() {
        return true;
    }

    @Override
    public void startUpdateState() {
        super.startUpdateState();
        // This reset must happen at the start of each update; otherwise a heading seen in an
        // earlier update would keep the button disabled.
        stateActionDisabled = false;
    }

    @Override
    public void readStateFrom(Element domNode, String nodeName) {
        super.readStateFrom(domNode, nodeName);
        JSRichTextToolbar toolbar = editor.getToolbar();
        // The OR keeps the flag true once any node in the current pass reports a heading
        // selection.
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
        // When the selection is only a cursor, the undo snapshot continuation is forced rather
        // than left to the default.
        return editor.getSelectionHelper().isSelectionOnlyCursor();
    }

    @Override
    protected JSRichTextEditor.ShortcutKey getShortcutKey() {
        return new JSRichTextEditor.ShortcutKey('B', true, false);
    }

    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        boolean result = false;
        if ("b".equals(nodeName) || //$NON-NLS-1$
                "strong".equals(nodeName) || //$NON-NLS-1$
                "span".equals(nodeName) && "bold".equals(domNode.getStyle().getFontWeight())) { //$NON-NLS-1$//$NON-NLS-2$
            result = true;
        }
        return result;
    }

    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        // Which tag counts as non-default depends on the browser. On MSIE, b is non-default and
        // strong is not; elsewhere the reverse holds. A span with bold font-weight is non-default
        // in both cases.
        if (isMSIE) {
            return "b".equals(nodeName) || "span".equals(nodeName) && "bold".equals(domNode.getStyle().getFontWeight()); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        }
        return "strong".equals(nodeName) || "span".equals(nodeName) && "bold".equals(domNode.getStyle().getFontWeight()); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        WikiNode result = null;
        // Non-bold nodes yield null, which callers must handle.
        if (isFormatingNode(domNode, nodeName)) {
            result = new WikiFomating('*');
        }
        return result;
    }

}
