package com.cydevia.alm.tracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Selector of an object in a project scope or in the global scope.
 * </p>
 *
 * @param <T> Produced object type.
 */
public interface IScopeSelector<T> {

    /**
     * <p>
     * Returns the object scoped in the project defined by {@code projectId}.
     * </p>
     * @param projectId ID of project to get scoped object of.
     * @return Object of the project scope.
     */
    @NotNull
    T forProject(@Nullable String projectId);

    /**
     * <p>
     * Returns the object available globally.
     * </p>
     * @return Global object.
     */
    @NotNull
    T global();

}
