/*
 * A user model object identified by UserReference. getUpdatable yields its writable form inside a
 * WriteTransaction, and fields gives typed access to its data. getOldApi returns an IUser and is
 * marked GwtIncompatible, so GWT client compilation leaves it out.
 */
package com.cydevia.alm.shared.api.model.user;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;

import org.jetbrains.annotations.NotNull;

public interface User extends ModelObjectBase<User, UserReference> {

    @Override
    @NotNull
    UpdatableUser getUpdatable(@NotNull WriteTransaction transaction);

    @Override
    @NotNull
    String label();
    
    @Override
    @NotNull
    UserFields fields();

    @Override
    @NotNull
    @GwtIncompatible
    IUser getOldApi();

}
