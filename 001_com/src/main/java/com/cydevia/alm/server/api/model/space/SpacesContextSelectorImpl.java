/*
 * Single-use selector that collects a project id. On path, it finishes the selection and calls the
 * subclass's selected method with a context that reads the stored id. Any call after path throws
 * IllegalStateException.
 */
package com.cydevia.alm.server.api.model.space;

import com.cydevia.alm.shared.api.model.space.SpacesContextSelector;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SpacesContextSelectorImpl<T> implements SpacesContextSelector<T> {

    private boolean finished;
    private String projectId;

    private void checkFinished() {
        if (finished) {
            throw new IllegalStateException("selection was already finished");
        }
    }

    @Override
    @NotNull
    public final SpacesContextSelectorImpl<T> project(@Nullable String projectId) {
        checkFinished();
        this.projectId = StringUtils.getNullOrNotEmpty(projectId);
        return this;
    }

    @Override
    @NotNull
    public final T path(@Nullable String parentPath) {
        checkFinished();
        finished = true;
        return selected(new SelectedSpaceContext());
    }

    @NotNull
    protected abstract T selected(@NotNull SelectedSpaceContext selectedContext);

    /**
     * As an inner class, the context reads the outer selector's projectId field directly, so it
     * sees the id set before path was called.
     */
    public final class SelectedSpaceContext {

        @Nullable
        public String getProjectId() {
            return projectId;
        }

    }

}
