/*
 * Shared event that carries its HtmlEventContext, typed by context subtype, plus an optional
 * target node.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlEvent<C extends HtmlEventContext> extends SharedEvent {
    @NotNull
    C getEventContext();
    /**
     * May be null; check before use.
     */
    @Nullable
    HtmlNode getTarget();
}
