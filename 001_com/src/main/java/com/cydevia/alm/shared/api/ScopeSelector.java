package com.cydevia.alm.shared.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scope selection interface for configuration operations.
 */
public interface ScopeSelector<T> {
    /**
     * Sets scope to a Project.
     * @param projectID ID of the Project (or null for "Global")
     * @return ScopeSelector instance for chained API call
     */
    @NotNull T forProject(@Nullable String projectID);
    /**
     * Sets scope to "Global" for all the projects that do not override configuration.
     * @return ScopeSelector instance for chained API call
     */
    @NotNull T global();
    /**
     * Sets scope to a Scope instance
     * @param scope
     * @return ScopeSelector instance for chained API call
     */
    @NotNull T forScope(@Nullable Scope scope);
}
