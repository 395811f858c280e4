/*
 * Intercepts control selection events in the rich page editor. When the target lies in a widget
 * part, or the shared check finds it inside an inline widget, the changed selection is not
 * propagated and the browser event is both prevented and stopped. Targets elsewhere are left
 * untouched, so default handling goes on for them.
 */
package com.cydevia.alm.shared.rpe.events;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeEditEventHandlers;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.parts.CommonPartEventHandler;
import com.cydevia.alm.shared.rt.parts.CommonModel;

import org.jetbrains.annotations.NotNull;

public class RpeEditControlSelectHandler extends CommonPartEventHandler<RpeEventContext> {

    public RpeEditControlSelectHandler(@NotNull CommonModel<RpeEventContext> model) {
        super(model, false);
    }

    @Override
    protected void handle(@NotNull AbstractEvent<RpeEventContext> event) {
        HtmlNode target = event.getTarget();
        RpePart part = event.getEventContext().getParts().getPartFor(target);
        if (part instanceof RpeWidgetPart || RpeEditEventHandlers.isEventTargetInsideInlineWidget(event)) {
            event.getEventContext().doNotPropagateChangedSelection();
            event.getBasicEvent().preventDefault();
            event.getBasicEvent().stopPropagation();
        }
    }
}
