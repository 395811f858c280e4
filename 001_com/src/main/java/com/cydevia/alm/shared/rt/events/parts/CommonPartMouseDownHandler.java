/*
 * On mouse down in parts, the handler first fires the rich-page preview event. It then blocks the
 * default action on an image inside a non-editable part and marks the changed selection as not to
 * be propagated. Finally it passes the event to the context actions manager. Toolbar updates are
 * switched off for this handler.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.events.RichPageEventHandler;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public class CommonPartMouseDownHandler<C extends CommonEventContextWithParts> extends CommonPartEventHandler<C> {

    public CommonPartMouseDownHandler(@NotNull CommonModel<C> model) {
        super(model, /*toUpdateToolbar*/ false);
    }

    @Override
    protected void handle(@NotNull AbstractEvent<C> event) {

        RichPageEventHandler.firePreviewEvent();

        final HtmlNode target = event.getTarget();
        final CommonRichTextPart part = event.getEventContext().getParts().getPartFor(target);
        // Only image targets are affected; any other target in a read-only part keeps its default
        // mouse-down behaviour.
        if (target != null && part != null && target.is().img() && !part.isEditable()) {
            event.getBasicEvent().preventDefault();
        }

        // This runs for every mouse down, whatever the target or editability.
        event.getEventContext().doNotPropagateChangedSelection();

        getModel().getContextActionsManager().handleMouseDown(event);
    }
}
