package com.cydevia.alm.shared.api.model.copy;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

/**
 * Outcome of a {@link CopyCommand}.
 */
public interface CopyResult {

    /**
     * Custom fields whose values were converted to the target's field type.
     */
    @NotNull
    IterableWithSize<String> convertedCopiedCustomFields();

    /**
     * Ids of the fields that were left uncopied.
     */
    @NotNull
    IterableWithSize<String> notCopiedFields();
}
