/*
 * Implements the text alignment buttons; the command and icon passed in choose the alignment, so
 * one class serves several buttons. Like the other formatters, it disables itself when the
 * selection is inside a heading. Execution runs the browser command right away when the selection
 * is in a table cell. Otherwise it refuses with an alert if any selected top-level node is a
 * heading. Both successful paths refresh the toolbar afterwards, so the pressed state shows the
 * new alignment.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;
import java.util.Map;

public class RTFJustify extends RichTextFormatter {
    /**
     * Reset per state pass and ORed across every node read, so one node inside a heading disables
     * the button.
     */
    private boolean stateActionDisabled;

    public RTFJustify(JSRichTextEditor editor, String command, JSRichTextToolbar rtToolbar, IControlContainer toolbar, String iconURL) {
        // The command string is used both as the browser command and as the button's label key.
        super(editor, command, rtToolbar, toolbar, iconURL, command);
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
        return RichTextAction.isSimpleFormattingEnabled(editor);
    }

    @Override
    protected boolean shouldForceUndoSnapshotContinuation() {
        // cursor action should not break actual undo chain of typing
        return editor.getSelectionHelper().isSelectionOnlyCursor();
    }

    @Override
    protected void executeInternal() {
        // Selection contains table cell
        if (getSelectedTableCell() != null) {
            if (editor.undoRedoHandler != null) {
                editor.undoRedoHandler.snapshot();
            }
            super.executeInternal();
            rtToolbar.handleSelectionChange();
            return;
        }
        // Selection doesn't contain headings
        List<Node> topLevelNodes = editor.getSelectionHelper().getSelectedTopLevelNodes();
        // A single heading among the selected top-level nodes blocks the whole action, so nothing
        // is aligned in part.
        for (Node n : topLevelNodes) {
            if (RichTextDOMUtils.isHeading(n)) {
                JSSharedUtil.alert(Localization.getString("richtext.toolbar.message.justifyActionDenied"));
                return;
            }
        }

        super.executeInternal();
        rtToolbar.handleSelectionChange();
    }

    private Element getSelectedTableCell() {
        Node currentNode = editor.getSelectionHelper().getSelectionParentNode();

        if (Node.is(currentNode)) { // Handling text node
            currentNode = currentNode.getParentNode();
        }
        if (!Element.is(currentNode)) {
            return null;
        }

        // Walks up until the body and returns the first td found, or null when the selection is
        // not in a table cell.
        while (currentNode != null && !RichTextDOMUtils.isBody(currentNode)) {
            if (RichTextDOMUtils.isTd(currentNode) || RichTextDOMUtils.isTd(currentNode)) {
                return Element.as(currentNode);
            }
            currentNode = currentNode.getParentNode();
        }
        return null;

    }

    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        // Alignment is not converted into wiki markup, so no wiki node is produced and no DOM node
        // is claimed as formatting.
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
