package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.fields.IterableField;

/**
 * Field that holds many users.
 */
public interface UsersField extends IterableField<User>{
}
