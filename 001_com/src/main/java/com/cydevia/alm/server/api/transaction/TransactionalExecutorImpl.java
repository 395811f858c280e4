/*
 * Runs callbacks inside platform transactions and tracks the transaction of the running thread in
 * a ThreadLocal. Each run creates a ReadOnlyTransactionImpl or WriteTransactionImpl, publishes it
 * as current, calls the callback with it, then marks it finished and clears the ThreadLocal in a
 * finally block. Nesting is refused: the plain read and write entry points and the rollback
 * variant throw if the thread already has a transaction. The "safe" read entry point instead
 * reuses the current transaction, and runs without a platform transaction when none can be begun.
 */
package com.cydevia.alm.server.api.transaction;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.RunnableInReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.RunnableInWriteTransaction;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.server.TransactionalExecuter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransactionalExecutorImpl {

    /**
     * One entry per thread; set only while a callback runs and removed afterwards, so it does not
     * outlive the run on pooled threads.
     */
    @NotNull
    protected static final ThreadLocal<ReadOnlyTransaction> currentTransaction = new ThreadLocal<>();

    protected TransactionalExecutorImpl() {
    }

    /**
     * Unchecked cast to whatever the caller expects; a caller asking for a write transaction while
     * a read-only one is current gets a ClassCastException at the use site.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends ReadOnlyTransaction> T currentTransaction() {
        return (T) currentTransaction.get();
    }

    /**
     * Fails fast on nesting, then lets TransactionalExecuter open a read-only platform transaction
     * around the callback.
     */
    @Nullable
    public static <T> T executeInReadOnlyTransaction(@NotNull final RunnableInReadOnlyTransaction<T> runnable) {
        checkCurrent();
        return TransactionalExecuter.executeReadOnly(new ReadOnlyTransactionRunnable<>(runnable));
    }

    @NotNull
    private static ITransactionService getTransactionService() {
        return (ITransactionService) PlatformContext.getPlatform().lookupService(ITransactionService.class);
    }

    /**
     * Unlike executeInReadOnlyTransaction, a transaction already on this thread is reused, and the
     * callback runs in it without a new one being opened or finished.
     */
    @Nullable
    public static <T> T executeSafelyInReadOnlyTransaction(@NotNull final RunnableInReadOnlyTransaction<T> runnable) {
        ReadOnlyTransaction currentTransaction = TransactionalExecutorImpl.currentTransaction.get();
        if (currentTransaction != null) {
            return runnable.run(currentTransaction);
        }
        // Only opens a platform transaction when the transaction service reports one can be begun.
        if (getTransactionService().canBeginTx()) {
            return executeInReadOnlyTransaction(runnable);
        }
        // No platform transaction is possible here, so the callback still gets a
        // ReadOnlyTransactionImpl but runs directly; any exception, checked or not, comes back
        // wrapped in a RuntimeException.
        try {
            return new ReadOnlyTransactionRunnable<>(runnable).runWEx();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final class ReadOnlyTransactionRunnable<T> extends RunnableWEx<T> {
        @NotNull
        private final RunnableInReadOnlyTransaction<T> runnable;

        protected ReadOnlyTransactionRunnable(@NotNull RunnableInReadOnlyTransaction<T> runnable) {
            this.runnable = runnable;
        }

        /**
         * A new transaction object per run, so state such as sharedData never carries over between
         * runs.
         */
        @Override
        public T runWEx() throws Exception {
            ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
            try {
                TransactionalExecutorImpl.currentTransaction.set(transaction);
                return runnable.run(transaction);
            } finally {
                // Runs even when the callback throws: later use of the transaction fails its
                // finished check, and the thread no longer reports a current transaction.
                transaction.finished();
                TransactionalExecutorImpl.currentTransaction.remove();
            }
        }
    }

    /**
     * Same shape as the read-only path but with a WriteTransactionImpl and true passed to
     * TransactionalExecuter.execute.
     */
    @Nullable
    public static <T> T executeInWriteTransaction(@NotNull final RunnableInWriteTransaction<T> runnable) {
        checkCurrent();
        return TransactionalExecuter.execute(true, new RunnableWEx<T>() {

            @Override
            public T runWEx() throws Exception {
                WriteTransactionImpl transaction = new WriteTransactionImpl();
                try {
                    TransactionalExecutorImpl.currentTransaction.set(transaction);
                    return runnable.run(transaction);
                } finally {
                    transaction.finished();
                    TransactionalExecutorImpl.currentTransaction.remove();
                }
            }
        });
    }

    /**
     * Guards the plain entry points against nesting; executeSafelyInReadOnlyTransaction does not
     * use it.
     */
    private static void checkCurrent() {
        if (currentTransaction.get() != null) {
            throw new IllegalStateException("There is already a transaction.");
        }
    }

    /**
     * Same nesting check as checkCurrent, written inline, followed by
     * TransactionalExecuter.execute with false where the write path passes true.
     */
    @Nullable
    public static <T> T executeInReadOnlyTransactionWithRollback(
            @NotNull final RunnableInReadOnlyTransaction<T> runnable) {
        if (currentTransaction() != null) {
            throw new IllegalStateException("There is already a transaction.");
        }
        return TransactionalExecuter.execute(false, new ReadOnlyTransactionRunnable<>(runnable));
    }
}
