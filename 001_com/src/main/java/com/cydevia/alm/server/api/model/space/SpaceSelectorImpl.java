/*
 * Single-use fluent selector. project stores the project id, and space finishes the selection by
 * building a SpaceReference and passing it to the subclass's reference method. Any call after
 * space throws IllegalStateException.
 */
package com.cydevia.alm.server.api.model.space;

import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.SpaceSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SpaceSelectorImpl<T> implements SpaceSelector<T> {

    private boolean finished;
    private String projectId;

    private void checkFinished() {
        if (finished) {
            throw new IllegalStateException("selection was already finished");
        }
    }

    @Override
    @NotNull
    public final SpaceSelectorImpl<T> project(@Nullable String projectId) {
        checkFinished();
        // Calling project again before space overwrites the id; skipping it leaves the id null in
        // the reference.
        this.projectId = projectId;
        return this;
    }

    @Override
    @NotNull
    public final T space(@Nullable String spacePath) {
        checkFinished();
        finished = true;
        return reference(new SpaceReference(projectId, spacePath));
    }

}
