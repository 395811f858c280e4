package com.cydevia.alm.shared.api.model.copy;

import org.jetbrains.annotations.NotNull;

/**
 * Copies field values from one object to another; what is copied is set up first, then
 * {@link #execute()} copies.
 */
public interface CopyCommand {

    /**
     * Field ids are given as strings; every setting returns the command so calls can be chained.
     */
    @NotNull
    CopyCommand includeFields(@NotNull Iterable<String> fields);

    @NotNull
    CopyCommand excludeFields(@NotNull Iterable<String> fields);

    /**
     * Whether fields the user may not change are left out instead of failing the copy.
     */
    @NotNull
    CopyCommand skipDeniedFields(boolean skip);

    @NotNull
    CopyCommand includeAllCustomFields(boolean include);

    /**
     * Controls read-only fields; skipDeniedFields controls fields the user may not change.
     */
    @NotNull
    CopyCommand skipReadOnlyFields(boolean skip);

    @NotNull
    CopyResult execute();
}
