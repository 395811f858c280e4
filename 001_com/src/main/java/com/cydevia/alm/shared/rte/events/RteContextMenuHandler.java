/*
 * Handles right clicks in the editor by first making sure the clicked element is selected and then
 * opening the table context menu for it. Other mouse buttons are ignored.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.TableContextMenuHandler;
import com.cydevia.alm.shared.rte.RichTextEditor;

import org.jetbrains.annotations.NotNull;

public class RteContextMenuHandler extends RteEventHandler {

    private TableContextMenuHandler tableContextMenuHandler;

    public RteContextMenuHandler(
            @NotNull final RichTextEditor editor,
            TableContextMenuHandler tableContextMenuHandler
    ) {
        super(editor);
        this.tableContextMenuHandler = tableContextMenuHandler;
    }

    @Override
    protected void handleImpl(@NotNull final RteEvent event) {
        if (!event.getBasicEvent().isButton().right()) {
            return;
        }
        HtmlElement target = (HtmlElement) event.getTarget();

        HtmlRange selection = event.getEventContext().getSelection();
        // If the right-clicked element is not already inside the selection, the selection moves to
        // its first child, or to the element itself when it has no children. A target with no
        // parent keeps the current selection.
        if (target != null && target.getParent() != null) {
            boolean containsNode = selection.analyze().containsNode(target, true);
            HtmlNode targetFirstChild = target.getFirstChild();
            if (!containsNode) {
                event.getEventContext().setSelection(HtmlRange.createForNode(targetFirstChild != null ? targetFirstChild : target));
            }
        }

        // The selection is read again after the possible change above; the last argument tells the
        // menu whether editing is allowed, false for a read-only model.
        tableContextMenuHandler.handle(target, event.getBasicEvent(), event.getEventContext().getSelection(), editor.getModel().isReadOnly() ? false : true);
    }
}
