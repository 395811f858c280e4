package com.cydevia.alm.shared.api.model.space;

import org.jetbrains.annotations.NotNull;

/**
 * Implemented by objects that live inside a space and can name both the space and their own place
 * in it.
 */
public interface ContainedInSpace {

    /**
     * {@link Space} that contains this object.
     */
    @NotNull
    Space space();

    /**
     * The reference pairs this object's name with its space reference, so it can be rebuilt
     * without loading the object.
     */
    @NotNull
    HasNameAndSpaceReference getReference();

}
