/*
 * Callback run with a non-null context of type T, returning nothing.
 */
package com.cydevia.alm.shared.widget.input;

import org.jetbrains.annotations.NotNull;

public interface RunnableInContext<T> {
    void run(@NotNull T context);
}
