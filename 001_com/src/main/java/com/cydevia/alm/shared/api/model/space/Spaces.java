/*
 * Entry point for spaces: list them through a project-and-path selector, fetch one through getBy,
 * or test existence through exists.
 */
package com.cydevia.alm.shared.api.model.space;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface Spaces {

    @NotNull
    SpacesContextSelector<IterableWithSize<Space>> getSpaces();

    @NotNull
    SpaceSelector<? extends Space> getBy();

    @NotNull
    SpaceSelector<Boolean> exists();

}
