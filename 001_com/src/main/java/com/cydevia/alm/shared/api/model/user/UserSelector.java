package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.ModelObjectSelector;

import org.jetbrains.annotations.NotNull;

/**
 * Selector that finishes a lookup by user id; T is what the lookup returns, such as a user or an
 * existence flag.
 */
public interface UserSelector<T> extends ModelObjectSelector<T, UserSelector<T>, UserReference> {

    @NotNull
    T id(@NotNull String id);

}
