/*
 * Describes a widget that reports a typed value and lets callers attach value-change and key-up
 * handlers.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the value type, which may be null. W is the concrete widget type returned by the setters so
 * they can be chained.
 */
public interface WidgetWithValue<T, W extends WidgetWithValue<?, ?>> extends SharedWidget<W> {

    @Nullable
    T getValue();

    @NotNull
    W setValueChangeHandler(@NotNull final SharedEventHandler handler);

    @NotNull
    W addKeyUpHandler(@NotNull SharedEventHandler handler);

}
