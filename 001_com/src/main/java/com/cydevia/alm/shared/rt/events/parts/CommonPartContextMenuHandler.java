/*
 * Handles right-button events only. Inside the model's event context, with a toolbar update
 * requested at the end, it moves the selection onto the clicked node when that node is outside the
 * current selection. It then hands the target, raw event, range and editability to the table
 * context menu handler. Unlike the CommonPartEventHandler subclasses, it wraps the event in its
 * context itself.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.TableContextMenuHandler;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.AbstractEventAdapter;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class CommonPartContextMenuHandler<C extends CommonEventContextWithParts> implements HtmlEventHandler {

    @NotNull
    private final CommonModel<C> model;

    @NotNull
    private TableContextMenuHandler tableContextMenuHandler;

    private void handleImpl(@NotNull final AbstractEvent<C> event) {
        HtmlNode target = event.getTarget();
        HtmlRange selection = event.getEventContext().getSelection().getRange();
        // Needs a target that has a parent and an existing range; otherwise the selection is kept
        // and the menu handler still runs.
        if (target != null && target.getParent() != null && selection != null) {
            boolean containsNode = selection.analyze().containsNode(target, true);

            HtmlNode targetFirstChild = target.getFirstChild();
            if (!containsNode) {
                // Example: right-clicking a cell outside the selection selects the cell's first
                // child, or the cell itself if it has no children.
                event.getEventContext().setHtmlRange(HtmlRange.createForNode(
                        targetFirstChild != null ? targetFirstChild : target));
            }
        }
        // The range is read again so it reflects any selection set just above.
        tableContextMenuHandler.handle(event.getTarget(),
                event.getBasicEvent(),
                event.getEventContext().getSelection().getRange(),
                event.getEventContext().getSelection().isEditable());
    }

    public CommonPartContextMenuHandler(
            @NotNull CommonModel<C> model,
            @NotNull TableContextMenuHandler tableContextMenuHandler) {
        this.model = model;
        this.tableContextMenuHandler = tableContextMenuHandler;
    }

    @Override
    public final void handle(@NotNull final HtmlEvent event) {
        // Other buttons return before any context is entered.
        if (!event.isButton().right()) {
            return;
        }
        this.model.executeInContext().forEvent(true, new RunnableInContext<C>() {

            @Override
            public void run(@NotNull C eventContext) {
                handleImpl(new AbstractEventAdapter<>(event, event.getTarget(), eventContext));
            }
        });
    }
}
