/*
 * Reacts to scroll events in the rich page editor. It first fires the base class's synthetic
 * mousedown preview, so native preview handlers see a press before the shared edit handlers'
 * onScroll runs.
 */
package com.cydevia.alm.shared.rpe.events;

import com.cydevia.alm.shared.rpe.RpeContentModel;
import com.cydevia.alm.shared.rpe.RpeEditEventHandlers;

import org.jetbrains.annotations.NotNull;

public class RichPageEditScrollHandler extends RichPageEventHandler {
    @NotNull
    private final RpeEditEventHandlers handlers;

    public RichPageEditScrollHandler(@NotNull RpeContentModel model, @NotNull RpeEditEventHandlers handlers) {
        super(model.getRpeModel(), false);
        this.handlers = handlers;
    }

    @Override
    protected void handle(@NotNull RichPageEditEvent event) {
        firePreviewEvent();

        update();
    }

    public void update() {
        handlers.onScroll();
    }
}
