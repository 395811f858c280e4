package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.ScopeWithTypeSelector;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for looking up enumerations, each resolved through a type and scope selector.
 */
public interface Enumerations {

    @NotNull
    ScopeWithTypeSelector<Enumeration> getEnumeration(@NotNull String id);

    @NotNull
    ScopeWithTypeSelector<IterableWithSize<Enumeration>> definedEnumerations();

    /** Provide scope and type without enum id and then check whether some value is defined in that enum via {@link Enumeration#isDefined(String)}.<br>
     * Because of different format for {...} based enums and in future also for {...}/{@type}, this method is not implemented here.<br>
     * This method is here just for UI purposes, to check whether enum is defined for given type. */
    @NotNull
    ScopeWithTypeSelector<Boolean> isDefined(@NotNull String someValue);
}
