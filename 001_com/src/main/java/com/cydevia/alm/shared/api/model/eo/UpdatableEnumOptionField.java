package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.fields.UpdatableScalarField;

import org.jetbrains.annotations.Nullable;

/**
 * Writable enum option field. It is set by option id, and a null id passes through as the value to
 * store.
 */
public interface UpdatableEnumOptionField extends EnumOptionField, UpdatableScalarField<EnumOption> {

    //
    // TODO: decide whether we want to use cooked or raw values in internal API
    //

    void setById(@Nullable String optionId);
}
