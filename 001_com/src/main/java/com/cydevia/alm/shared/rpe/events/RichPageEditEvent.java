/*
 * Carries one native editor event together with the node it targeted, which may be null, and the
 * editor event context in which the rich page handlers process it.
 */
package com.cydevia.alm.shared.rpe.events;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.events.AbstractEventAdapter;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageEditEvent extends AbstractEventAdapter<RpeEventContext> {
    public RichPageEditEvent(@NotNull SharedEvent basicEvent, @Nullable HtmlNode target,
            @NotNull RpeEventContext eventContext) {
        super(basicEvent, target, eventContext);
    }
}
