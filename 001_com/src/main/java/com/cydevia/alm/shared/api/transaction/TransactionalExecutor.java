/*
 * Static facade that hands each call straight to TransactionalExecutorImpl: it exposes the current
 * transaction and runs callbacks in a read-only or a write transaction, returning their result.
 */
package com.cydevia.alm.shared.api.transaction;

import com.cydevia.alm.server.api.transaction.TransactionalExecutorImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TransactionalExecutor {

    private TransactionalExecutor() {
        // tool class
    }

    @Nullable
    public static <T extends ReadOnlyTransaction> T currentTransaction() {
        return TransactionalExecutorImpl.currentTransaction();
    }

    @Nullable
    public static <T> T executeInReadOnlyTransaction(@NotNull RunnableInReadOnlyTransaction<T> runnable) {
        return TransactionalExecutorImpl.executeInReadOnlyTransaction(runnable);
    }

    /**
     * Differs from executeInReadOnlyTransaction only in the implementation method it delegates to.
     */
    @Nullable
    public static <T> T executeSafelyInReadOnlyTransaction(@NotNull RunnableInReadOnlyTransaction<T> runnable) {
        return TransactionalExecutorImpl.executeSafelyInReadOnlyTransaction(runnable);
    }

    @Nullable
    public static <T> T executeInWriteTransaction(@NotNull RunnableInWriteTransaction<T> runnable) {
        return TransactionalExecutorImpl.executeInWriteTransaction(runnable);
    }

}
