/*
 * Writable form of a User, whose fields method is narrowed to return the updatable user fields.
 */
package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

import org.jetbrains.annotations.NotNull;

public interface UpdatableUser extends User, UpdatableModelObjectBase<User, UserReference> {

    @Override
    @NotNull
    UpdatableUserFields fields();

}
