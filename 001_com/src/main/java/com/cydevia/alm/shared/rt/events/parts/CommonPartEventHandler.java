/*
 * Base for part-aware event handlers. The final handle wraps each raw event, with its target and
 * the context supplied by the model, into an AbstractEventAdapter. It then runs the subclass's
 * handle inside model.executeInContext().forEvent.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.AbstractEventAdapter;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public abstract class CommonPartEventHandler<C extends CommonEventContextWithParts> implements
        HtmlEventHandler {

    @NotNull
    private final CommonModel<C> model;
    /**
     * Passed unchanged to forEvent for every event. CommonPartControlSelectHandler,
     * CommonPartDOMModifiedHandler, CommonPartDOMRemovedHandler and CommonPartKeyDownHandler all
     * pass false.
     */
    private final boolean updateToolbarAtEnd;

    public CommonPartEventHandler(@NotNull CommonModel<C> model, boolean updateToolbarAtEnd) {
        this.model = model;
        this.updateToolbarAtEnd = updateToolbarAtEnd;
    }

    @Override
    public final void handle(@NotNull final HtmlEvent event) {
        this.model.executeInContext().forEvent(updateToolbarAtEnd, new RunnableInContext<C>() {

            @Override
            public void run(@NotNull C eventContext) {
                handle(new AbstractEventAdapter(event, event.getTarget(), eventContext));
            }
        });
    }

    @NotNull
    protected CommonModel<C> getModel() {
        return model;
    }

    protected abstract void handle(@NotNull AbstractEvent<C> event);
}
