package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.HasExistenceCheck;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;

import org.jetbrains.annotations.NotNull;

/**
 * Collection of users that also answers existence checks through a selector returning Boolean.
 */
public interface Users extends ModelObjectsBase<User, UserReference>, HasExistenceCheck<UserSelector<Boolean>>{

    @Override
    @NotNull
    UserSelector<? extends User> getBy();

}
