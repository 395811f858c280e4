/*
 * Callback that receives a read-only transaction and may return a result or null.
 */
package com.cydevia.alm.shared.api.transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunnableInReadOnlyTransaction<T> {

    @Nullable
    public T run(@NotNull ReadOnlyTransaction readonlyTransaction);

}
