/*
 * One-shot fluent selector for a space. project may be called any number of times; space ends the
 * selection, marks it finished and hands a SelectedSpace to the subclass's selected method, and
 * later calls throw IllegalStateException. A null space path becomes "_default". SelectedSpace
 * reads the project id from the selector that created it.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ISpaceSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SpaceSelector<T> implements ISpaceSelector<T> {

    private boolean finished;

    private String projectId; // may be null

    private void checkFinished() {
        if (finished) {
            throw new IllegalStateException("selection was already finished");
        }
    }

    @Override
    @NotNull
    public final ISpaceSelector<T> project(@Nullable String projectId) {
        checkFinished();
        this.projectId = projectId;
        return this;
    }

    @Override
    @NotNull
    public final T space(@Nullable String spacePath) {
        checkFinished();
        finished = true;
        return selected(new SelectedSpace(spacePath));
    }

    @NotNull
    protected abstract T selected(@NotNull SelectedSpace selectedSpace);

    public final class SelectedSpace {

        public SelectedSpace(@Nullable String spacePath) {
            this.spacePath = spacePath != null ? spacePath : "_default";
        }

        @NotNull
        private final String spacePath;

        @Nullable
        public String getProjectId() {
            return projectId;
        }

        @NotNull
        public String getSpacePath() {
            return spacePath;
        }
    }

}
