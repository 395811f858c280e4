package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel with a single child that can take keyboard focus and receive key and click events.
 */
public interface SharedFocusPanel extends SharedWidget<SharedFocusPanel> {

    /**
     * Null is accepted; the panel holds at most one child.
     */
    @NotNull
    SharedFocusPanel setContent(@Nullable SharedWidget<?> content);

    @NotNull
    SharedFocusPanel addKeyDownHandler(@NotNull SharedEventHandler handler);

    @NotNull
    SharedFocusPanel addKeyUpHandler(@NotNull SharedEventHandler handler);

    @NotNull
    SharedFocusPanel addClickHandler(@NotNull SharedEventHandler handler);

    /**
     * Focus is required for the key handlers to get events.
     */
    @NotNull
    SharedFocusPanel setFocus(boolean focused);
}
