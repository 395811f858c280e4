/*
 * Forwards mouse moves in parts to a TableResizer, but only while the model reports the page as
 * editable. The public handle wraps the raw HtmlEvent in an AbstractEventAdapter inside the
 * model's event context. The private handle then applies the editability check before delegating.
 * State is limited to the model and resizer passed to the constructor.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.contextactions.TableResizer;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.AbstractEventAdapter;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

/**
 * The handler handles all mouse move events and delegates its operations into the {@link TableResizer}.
 */
public class CommonPartMouseMoveHandler<C extends CommonEventContextWithParts> implements HtmlEventHandler {

    @NotNull
    private final CommonModel model;
    @NotNull
    private final TableResizer<C> tableResizer;

    public CommonPartMouseMoveHandler(@NotNull CommonModel model, @NotNull TableResizer<C> tableResizer) {
        this.model = model;
        this.tableResizer = tableResizer;
    }

    @Override
    public void handle(@NotNull final HtmlEvent event) {

        // Unlike the key-up handler, this path goes through forEventWithoutSelection rather than
        // forEvent.
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<C>() {
            @Override
            public void run(@NotNull C eventContext) {
                CommonPartMouseMoveHandler.this.handle(new AbstractEventAdapter(event, event.getTarget(), eventContext));
            }
        });
    }

    private void handle(@NotNull final AbstractEvent<C> event) {
        // On a read-only page the resizer never sees the event, so no resize handling happens
        // there.
        if (!model.isPageEditable()) {
            return;
        }

        tableResizer.handleResizing(event);
    }
}
