/*
 * Narrows the name, description, both date and closed accessors to writable field types. id and
 * project are not overridden, so they stay read-only through this interface.
 */
package com.cydevia.alm.shared.api.model.tp;

import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateOnlyField;
import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;

import org.jetbrains.annotations.NotNull;

public interface UpdatableTimePointFields extends TimePointFields {

    @NotNull
    @Override
    UpdatableStringField name();

    @NotNull
    @Override
    UpdatablePlainTextField description();

    @NotNull
    @Override
    UpdatableDateOnlyField earliestPlannedStart();

    @NotNull
    @Override
    UpdatableDateOnlyField time();

    @NotNull
    @Override
    UpdatableBooleanField closed();

}
