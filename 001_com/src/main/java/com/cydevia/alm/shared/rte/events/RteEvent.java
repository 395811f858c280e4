/*
 * Bundles a raw browser event, the HTML node it targeted, which may be null, and the editor's
 * event context, so editor handlers receive all three in one object; it adds no behaviour of its
 * own.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.events.AbstractEventAdapter;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteEvent extends AbstractEventAdapter<RteEventContext> {

    public RteEvent(@NotNull SharedEvent basicEvent, @Nullable final HtmlNode target, @NotNull final RteEventContext eventContext) {
        super(basicEvent, target, eventContext);
    }



}
