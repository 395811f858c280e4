/*
 * Describes an object named within a space, giving its SpaceReference and a path that can be made
 * relative to another SpaceReference, which may be null.
 */
package com.cydevia.alm.shared.api.model.space;

import com.cydevia.alm.shared.api.model.HasRelativePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HasNameAndSpaceReference extends HasRelativePath {

    @NotNull
    String name();

    @NotNull
    SpaceReference spaceReference();

    /**
     * Returns path relative to the specified base {@link SpaceReference}
     */
    @NotNull
    String toSpaceRelativePath(@Nullable SpaceReference baseSpaceReference);

}
