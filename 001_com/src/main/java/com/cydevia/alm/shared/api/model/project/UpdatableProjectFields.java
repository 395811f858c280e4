/*
 * Writable project fields: name, description, lead and active are narrowed to updatable types. Id,
 * projectGroup, start and finish keep their read-only types from ProjectFields, so this interface
 * offers no way to set them.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.user.UpdatableUserField;

import org.jetbrains.annotations.NotNull;

public interface UpdatableProjectFields extends ProjectFields {

    @NotNull
    @Override
    UpdatableStringField name();

    @NotNull
    @Override
    UpdatablePlainTextField description();

    @NotNull
    @Override
    UpdatableUserField lead();

    @NotNull
    @Override
    UpdatableBooleanField active();

}
