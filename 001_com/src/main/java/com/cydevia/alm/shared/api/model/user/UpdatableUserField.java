/*
 * A user-valued field that can be updated, choosing its new value through a UserSelector.
 */
package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.fields.UpdatableObjectReferenceField;

public interface UpdatableUserField extends UserField, UpdatableObjectReferenceField<User, UserReference, UserSelector<User>> {
}
