package com.cydevia.alm.tracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Selector to get rich pages of a space.
 *
 * @param <T> result type
 */
public interface ISpaceSelector<T> {

    /**
     * Sets project to find space in.
     * 
     * @param projectId Related project ID.
     * @return this instance
     */
    @NotNull
    ISpaceSelector<T> project(@Nullable String projectId);

    /**
     * Sets space name.
     * 
     * @param spaceId Space name in the project.
     * @return the selected result
     */
    @NotNull
    T space(@Nullable String spaceId);

}
