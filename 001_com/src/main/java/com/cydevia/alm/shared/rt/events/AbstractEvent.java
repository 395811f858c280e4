/*
 * Read-only view of a UI event: the wrapped platform event, an optional HTML target node, and a
 * typed event context.
 */
package com.cydevia.alm.shared.rt.events;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AbstractEvent<T extends CommonEventContextBase> {

    @Nullable
    HtmlNode getTarget();

    @NotNull
    T getEventContext();

    @NotNull
    SharedEvent getBasicEvent();
}
