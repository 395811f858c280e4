package com.cydevia.alm.shared.api.model.baseline;

import org.jetbrains.annotations.NotNull;

/**
 * Finds a baseline by project and id, or by reference; T is what a lookup yields.
 */
public interface BaselineSelector<T> {

    @NotNull
    T ids(@NotNull String projectId, @NotNull String id);

    @NotNull
    T reference(@NotNull BaselineReference reference);
}
