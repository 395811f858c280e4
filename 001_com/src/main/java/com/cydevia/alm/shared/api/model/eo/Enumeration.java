package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.ModelEntityBase;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An enumeration resolved for one type and scope.
 */
public interface Enumeration extends ModelEntityBase<Enumeration, EnumerationReference> {

    /**
     * Marked not null; with an id that is not defined, the result may be a phantom option rather
     * than null.
     */
    @NotNull
    EnumOption byId(@NotNull String id);

    @Nullable
    EnumOption defaultOption();

    /** Includes phantoms! */
    @NotNull
    IterableWithSize<EnumOption> options();

    /** Includes phantoms! and all options if provided option is phantom. */
    @NotNull
    IterableWithSize<EnumOption> options(@Nullable EnumOption option);

    /** Includes phantoms! */
    @NotNull
    IterableWithSize<EnumOption> options(@Nullable String ... ids);

    @NotNull
    String label();

    @Nullable
    String optionalFieldName();

    /** Provide entered value (even if not valid at all!) and check whether is defined in this enumeration.<br>
     * Because of different format for {...} based enums and in future also for {...}/{@type}, some special implementation should be handled for
     * this method in future. */
    boolean isDefined(@Nullable String someValue);
}
