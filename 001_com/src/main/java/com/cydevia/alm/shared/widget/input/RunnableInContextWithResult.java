/*
 * Context callback returning a nullable R; ExecutorInContext passes that result back.
 */
package com.cydevia.alm.shared.widget.input;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunnableInContextWithResult<T, R> {
    @Nullable
    R run(@NotNull T context);
}
