/*
 * Callback that receives a write transaction and may return a result or null.
 */
package com.cydevia.alm.shared.api.transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunnableInWriteTransaction<T> {

    @Nullable
    public T run(@NotNull WriteTransaction writeTransaction);

}
