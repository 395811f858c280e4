/*
 * Collects post-commit actions per thread and runs them once the surrounding transaction commits.
 * execute opens a per-thread failure list, runs the work, and returns its value together with that
 * list. requestPostCommitAction registers a transaction synchronization only while such a list
 * exists. That synchronization later appends any action that ended with an exception.
 */
package com.cydevia.alm.tracker.internal.postcommit;

import com.google.inject.Inject;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.postcommit.IPostCommitAction;
import com.cydevia.platform.postcommit.IPostCommitContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.jetbrains.annotations.NotNull;

public class PostCommitContext implements IPostCommitContext {

    /**
     * Non-null only while execute is running on this thread, so it marks the active scope.
     */
    @NotNull
    private ThreadLocal<List<IPostCommitAction>> threadLocalFailures = new ThreadLocal<List<IPostCommitAction>>();

    @NotNull
    private ITransactionService transactionService;

    @Inject
    public PostCommitContext(@NotNull ITransactionService transactionService) {
        this.transactionService = transactionService;
    }

    @NotNull
    public <T extends Serializable> PostCommitActionResult<T> execute(@NotNull RunnableWEx<T> runnable) {
        try {
            // A nested call on the same thread is refused rather than sharing or replacing the
            // outer list.
            if (threadLocalFailures.get() != null) {
                throw new IllegalStateException("This method does not support reentrancy.");
            }
            threadLocalFailures.set(new ArrayList<IPostCommitAction>());
            return new PostCommitActionResult<T>(runnable.runWRet(), threadLocalFailures.get());
        } finally {
            // Cleared even when the work throws, so requests made later on this thread are
            // ignored.
            threadLocalFailures.set(null);
        }
    }

    public void requestPostCommitAction(@NotNull final IPostCommitAction action) {
        final List<IPostCommitAction> failures = threadLocalFailures.get();
        if (failures == null) {
            // ignore this request
            return;
        }
        try {
            transactionService.getTransaction().registerSynchronization(new Synchronization() {

                public void beforeCompletion() {
                }

                public void afterCompletion(int status) {
                    // The action runs only on commit and is skipped on rollback or any other
                    // status, yet an exception it already carries still counts as a failure.
                    if (status == Status.STATUS_COMMITTED) {
                        action.execute();
                    }
                    if (action.getException() != null) {
                        // This is the same list the returned result holds, so failures from a
                        // transaction that completes after execute returns still show up there.
                        failures.add(action);
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
