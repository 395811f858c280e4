/*
 * Fluent lookup of a single space: optionally pick a project, then finish with a path or a
 * SpaceReference to get T.
 */
package com.cydevia.alm.shared.api.model.space;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SpaceSelector<T> {

    @NotNull
    SpaceSelector<T> project(@Nullable String projectId);

    @NotNull
    T space(@Nullable String spacePath);

    @NotNull
    T reference(@NotNull SpaceReference spaceReference);

}
