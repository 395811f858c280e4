/*
 * Builds Scope values for the global scope, a single project, or a portal path.
 */
package com.cydevia.alm.shared.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ScopeFactory {
    @NotNull Scope global();

    @NotNull Scope project(@Nullable String projectId);

    @NotNull Scope fromPath(@Nullable String path);
}
