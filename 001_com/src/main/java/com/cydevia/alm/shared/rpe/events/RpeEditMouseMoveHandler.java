/*
 * Forwards mouse move events in the rich page editor to the shared edit handlers. Unlike the
 * RichPageEventHandler subclasses, it runs the work through forEventWithoutSelection and so takes
 * no toolbar flag. Each event is wrapped as a RichPageEditEvent with its target and context before
 * handleMouseMove is called.
 */
package com.cydevia.alm.shared.rpe.events;

import com.cydevia.alm.shared.rpe.RpeEditEventHandlers;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class RpeEditMouseMoveHandler implements HtmlEventHandler {
    @NotNull
    private final RpeModel model;
    @NotNull
    private final RpeEditEventHandlers handlers;

    public RpeEditMouseMoveHandler(@NotNull RpeModel model, @NotNull RpeEditEventHandlers handlers) {
        this.model = model;
        this.handlers = handlers;
    }

    @Override
    public final void handle(@NotNull final HtmlEvent event) {
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext eventContext) {
                handleImpl(new RichPageEditEvent(event, event.getTarget(), eventContext));
            }
        });
    }

    private void handleImpl(@NotNull RichPageEditEvent event) {
        handlers.handleMouseMove(event);
    }
}
