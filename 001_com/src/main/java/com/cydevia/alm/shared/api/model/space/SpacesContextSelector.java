/*
 * Fluent selector that optionally narrows to a project, then finishes with a path to produce T.
 */
package com.cydevia.alm.shared.api.model.space;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SpacesContextSelector<T> {

    @NotNull
    SpacesContextSelector<T> project(@Nullable String projectId);

    @NotNull
    T path(@Nullable String path);

}
