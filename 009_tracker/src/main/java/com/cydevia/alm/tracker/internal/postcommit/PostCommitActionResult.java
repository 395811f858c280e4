/*
 * Pairs the value returned by a unit of work with the list of post-commit actions that ended up
 * carrying an exception.
 */
package com.cydevia.alm.tracker.internal.postcommit;

import com.cydevia.platform.postcommit.IPostCommitAction;
import com.cydevia.platform.postcommit.IPostCommitActionResult;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PostCommitActionResult<T> implements IPostCommitActionResult<T> {

    @Nullable
    private T parentResponse;
    @NotNull
    private List<IPostCommitAction> failures;

    public PostCommitActionResult(@Nullable T parentResponse, @NotNull List<IPostCommitAction> failures) {
        this.parentResponse = parentResponse;
        // Kept by reference: actions added to this list after construction are visible through
        // getFailures.
        this.failures = failures;
    }

    @Nullable
    public T getParentResponse() {
        return parentResponse;
    }

    @NotNull
    public List<IPostCommitAction> getFailures() {
        return failures;
    }

}
