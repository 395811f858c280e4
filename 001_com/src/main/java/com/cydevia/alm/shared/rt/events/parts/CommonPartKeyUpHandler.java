/*
 * Reacts to key releases in parts by running an overridable hook in the model's event context and
 * then scheduling a toolbar refresh. Keys that CommonPartKeyDownHandler.isChangingKey reports as
 * changing content return at once, so neither the hook nor the refresh runs for them. The refresh
 * runs through a LazyExecutor created with a delay of 300 and the model's UI context.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.AbstractEventAdapter;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.util.LazyExecutor;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

/**
 * Handler of key up in parts.
 * If the key does not change content then lazily updates the toolbar.
 */
public class CommonPartKeyUpHandler<C extends CommonEventContextWithParts> implements HtmlEventHandler {

    @NotNull
    private final CommonModel<C>           model;
    @NotNull
    private final LazyExecutor toolbarUpdater;

    public CommonPartKeyUpHandler(@NotNull CommonModel<C> model) {
        this.model = model;

        // The wrapped runnable does no work of its own: it runs an empty action through forEvent
        // with updateToolbar set to true, so the refresh comes entirely from forEvent.
        this.toolbarUpdater = new LazyExecutor(300, model.getUiContext(), new Runnable() {
            @Override
            public void run() {
                model.executeInContext().forEvent(/*updateToolbar*/ true, new RunnableInContext<C>() {
                    @Override
                    public void run(@NotNull C context) {
                        // just update toolbar
                    }
                });
            }
        });
    }

    @Override
    public final void handle(@NotNull final HtmlEvent event) {
        if (CommonPartKeyDownHandler.isChangingKey(event)) {
            // not a command
            return;
        }
        // updateToolbar is false here, which leaves the toolbar work to toolbarUpdater at the end
        // of this method.
        model.executeInContext().forEvent(/*updateToolbar*/ false, new RunnableInContext<C>() {
            @Override
            public void run(@NotNull C eventContext) {
                CommonPartKeyUpHandler.this.handle(new AbstractEventAdapter(event, event.getTarget(), eventContext));
            }
        });

        toolbarUpdater.lazyExecute();
    }

    /**
     * Hook for subclasses; this default only reads the selection from the event context and
     * discards it.
     */
    protected void handle(@NotNull final AbstractEvent<C> event) {
        final C eventContext = event.getEventContext();

        eventContext.getSelection();
    }
}
