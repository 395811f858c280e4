/*
 * A scalar field whose value is a User.
 */
package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

public interface UserField extends ScalarField<User> {
}
