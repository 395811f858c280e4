/*
 * A field that holds a reference to a single user on any object with values. Its set() selector
 * resolves the chosen reference to a User within the field's transaction and stores that user in
 * the field.
 */
package com.cydevia.alm.server.api.model.user;

import com.cydevia.alm.server.api.model.fields.ProxyObjectReferenceField;
import com.cydevia.alm.shared.api.model.user.UpdatableUserField;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.api.model.user.UserSelector;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyUserField extends ProxyObjectReferenceField<User, UserReference, UserSelector<User>> implements
        UpdatableUserField {

    public ProxyUserField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Override
    @NotNull
    public UserSelector<User> set() {
        return new UserSelectorImpl<User>() {

            @Override
            @NotNull
            public User reference(@NotNull UserReference selected) {
                // The reference is resolved against this field's transaction before it is stored,
                // and the resolved User is also returned to the caller. ProxyUserField.this.set is
                // the inherited set(User) overload, not this selector method.
                User user = selected.getOriginal(transaction);
                ProxyUserField.this.set(user);
                return user;
            }
        };
    }
}
