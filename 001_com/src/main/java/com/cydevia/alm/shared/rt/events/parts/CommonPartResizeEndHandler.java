/*
 * Passes the end of a resize to the context actions manager through the CommonPartEventHandler
 * pipeline, with toolbar updates switched on.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;

/**
 * The handler delegates the resize end event to the context action manager.
 */
public class CommonPartResizeEndHandler<C extends CommonEventContextWithParts> extends CommonPartEventHandler<C> {

    public CommonPartResizeEndHandler(@NotNull CommonModel<C> model) {
        super(model, /*toUpdateToolbar*/ true);
    }

    @Override
    protected void handle(@NotNull AbstractEvent<C> event) {
        // No page editability check is made here, unlike the mouse move and mouse up handlers.
        getModel().getContextActionsManager().handleResizeEnd(event);
    }
}
