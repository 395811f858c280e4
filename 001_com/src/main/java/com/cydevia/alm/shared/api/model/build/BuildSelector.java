package com.cydevia.alm.shared.api.model.build;

import org.jetbrains.annotations.NotNull;

/**
 * Finds a build by project and id, or by reference; T is what a lookup yields.
 */
public interface BuildSelector<T> {

    @NotNull
    T ids(@NotNull String projectId, @NotNull String id);

    @NotNull
    T reference(@NotNull BuildReference reference);
}
