/*
 * Base for one-shot revision selectors: a subclass supplies reference(), and id() builds a
 * RevisionReference from the optional repository name and the id and passes it there. Once id() or
 * checkAndFinishSelection() has run, the finished flag makes every later repository(), id() or
 * finish call throw IllegalStateException.
 */
package com.cydevia.alm.server.api.model.revision;

import com.cydevia.alm.shared.api.model.revision.RevisionReference;
import com.cydevia.alm.shared.api.model.revision.RevisionSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RevisionSelectorImpl<T> implements RevisionSelector<T> {

    @Nullable
    protected String repositoryName;
    private boolean finished;

    private void checkFinished() {
        if (finished) {
            throw new IllegalStateException("selection was already finished");
        }
    }

    @NotNull
    @Override
    public RevisionSelector<T> repository(@Nullable final String repositoryName) {
        this.repositoryName = repositoryName;
        checkFinished();
        return this;
    }

    @NotNull
    @Override
    public T id(@NotNull final String id) {
        checkFinished();
        // Rejects null at runtime even though the parameter is annotated not-null.
        if (id == null) {
            throw new IllegalArgumentException("'id' is null");
        }
        // Set before reference() runs, so the selector is spent even if that lookup throws.
        finished = true;
        return reference(new RevisionReference(repositoryName, id));
    }

    private void checkRepositoryIsNotSet() {
        if (repositoryName != null) {
            throw new IllegalStateException("Repository name should not be specified for this action");
        }
    }

    /**
     * For subclass lookups that take no repository: fails if a repository was set or the selection
     * is already finished.
     */
    protected void checkAndFinishSelection() {
        checkFinished();
        checkRepositoryIsNotSet();
        finished = true;
    }
}
