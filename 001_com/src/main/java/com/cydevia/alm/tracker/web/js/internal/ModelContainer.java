/*
 * Lets a view receive a non-null model, refresh itself and expose its UI context.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public interface ModelContainer<T> {
    void setModel(@NotNull T model);
    void refresh();

    @NotNull
    UiContext context();
}
