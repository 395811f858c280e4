/*
 * Binds the generic event adapter to the document editor context, wrapping a shared event together
 * with its possibly null target node and the editor's event context.
 */
package com.cydevia.alm.shared.dle.events;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.events.AbstractEventAdapter;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleEvent extends AbstractEventAdapter<DleEventContext> {

    public DleEvent(@NotNull final SharedEvent event, @Nullable final HtmlNode target, @NotNull final DleEventContext eventContext) {
        super(event, target, eventContext);
    }
}
