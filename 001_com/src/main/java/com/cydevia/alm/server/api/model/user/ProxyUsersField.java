/*
 * A multi-valued field listing the users stored on an object. Raw IUser values are read from the
 * object and wrapped lazily into model Users through the transaction's object lookup. The field is
 * rendered with the generic iterable renderer, and users are compared by id when differences are
 * computed.
 */
package com.cydevia.alm.server.api.model.user;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.user.UsersField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyUsersField extends ProxyIterableField<IHasValues, User> implements UsersField {

    /**
     * A shared, stateless delegate: two users count as the same element when their id field values
     * are equal, whatever their revision or other field values.
     */
    public static final IterableFieldDifferences.Delegate<User> compareDelegate = new IterableFieldDifferences.Delegate<User>() {
        @Override
        @NotNull
        public Object getCompareKey(@NotNull final User element) {
            return element.fields().id().get();
        }
    };

    public ProxyUsersField(@NotNull String fieldId, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(fieldId, object, transaction);
    }

    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl(getUiContext(), this);
    }

    @Override
    @NotNull
    protected IterableWithSize<User> getIterable() {
        // The stored value is taken as an Iterable of IUser through a raw cast, so element types
        // are only checked when an element is wrapped during iteration.
        StrictList<IUser> items = new StrictListImpl<IUser>((Iterable) object.getValue(id));
        return new LazyWrappingIterable<IUser, User>(items) {
            @Override
            @NotNull
            protected User wrap(@NotNull IUser element) {
                // Each element is wrapped as it is iterated; the cast to User relies on the
                // transaction returning a user model object for an IUser.
                return (User) transaction.objects().getForOldApiObject(element);
            }
        };
    }

    @NotNull
    @Override
    protected IterableFieldDifferences.Delegate<User> createCompareDelegate() {
        return compareDelegate;
    }
}
