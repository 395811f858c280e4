/*
 * Immutable holder that implements AbstractEvent: the constructor stores the platform event,
 * optional target and context, and each getter returns its stored value unchanged.
 */
package com.cydevia.alm.shared.rt.events;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractEventAdapter<T extends CommonEventContextBase<T>> implements AbstractEvent<T> {

    @NotNull
    private final SharedEvent basicEvent;
    @Nullable
    private final HtmlNode target;
    @NotNull
    private final T eventContext;

    /**
     * Keeps the given references without copying or checking them; the target may be null.
     */
    public AbstractEventAdapter(@NotNull SharedEvent event, @Nullable HtmlNode target, @NotNull T context) {
        this.basicEvent = event;
        this.target = target;
        this.eventContext = context;
    }

    @NotNull
    @Override
    public SharedEvent getBasicEvent() {
        return this.basicEvent;
    }

    @NotNull
    @Override
    public T getEventContext() {
        return this.eventContext;
    }

    @Nullable
    @Override
    public HtmlNode getTarget() {
        return this.target;
    }
}
