/*
 * Base for rich page event handlers. Each incoming HTML event is run inside the model's event
 * context, wrapped as a RichPageEditEvent and passed to the subclass's handle. The
 * updateToolbarAtEnd flag given at construction is forwarded to that context runner. A static
 * helper also fires a synthetic mousedown preview event in the browser.
 */
package com.cydevia.alm.shared.rpe.events;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public abstract class RichPageEventHandler implements HtmlEventHandler {
    @NotNull
    protected final CommonModel model;
    private final boolean updateToolbarAtEnd;

    public RichPageEventHandler(@NotNull CommonModel model, boolean updateToolbarAtEnd) {
        this.model = model;
        this.updateToolbarAtEnd = updateToolbarAtEnd;
    }

    @Override
    public final void handle(@NotNull final HtmlEvent event) {
        model.executeInContext().forEvent(updateToolbarAtEnd, new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext eventContext) {
                handle(new RichPageEditEvent(event, event.getTarget(), eventContext));
            }
        });
    }

    protected abstract void handle(@NotNull RichPageEditEvent event);

    /**
     * Fires a synthetic mousedown native preview event on the document body (client side only).
     */
    public static void firePreviewEvent() {
        // Off the client, for example when this shared code runs on a server, no event is created.
        if (GWT.isClient()) {
            try {
                // A mousedown that bubbles and can be cancelled, with detail 1, all coordinates 0,
                // no modifier keys, button 1 (the left button) and the body as related target; the
                // result of the preview dispatch is not used.
                NativeEvent evt = Document.get()
                        .createMouseEvent("mousedown", true, true, 1, 0, 0, 0, 0, false, false, false, false, 1,
                                Document.get().getBody());
                Event.fireNativePreviewEvent(evt);
            } catch (Exception e) {

            }
        }
    }
}
