/*
 * Base for user selectors: path, id and oldApiObject all end in reference(), which subclasses
 * implement to get, check or set a user. id() marks the selector finished, so each instance serves
 * one selection, and it passes along any revision set beforehand.
 */
package com.cydevia.alm.server.api.model.user;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.api.model.user.UserSelector;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public abstract class UserSelectorImpl<T> extends ModelObjectSelectorImpl<T,UserSelector<T>, UserReference> implements
        UserSelector<T> {

    @Override
    @NotNull
    public T path(@NotNull String path) {
        UserReference reference = UserReference.fromPath(path);
        // Only the id of the parsed reference is passed on; the revision comes from the selector's
        // own state.
        return id(reference.id());
    }

    @Override
    @NotNull
    public T id(@NotNull String id) {
        checkFinished();
        if (id == null) {
            throw new IllegalArgumentException("'id' is null");
        }
        this.finished = true;
        return reference(new UserReference(id, revision, null));
    }

    @Override
    @NotNull
    @GwtIncompatible
    public T oldApiObject(@NotNull IPObject object) {
        IUser user = (IUser) object;
        // Sets the selector to the object's revision before selecting by id, so the resulting
        // reference carries that revision as the requested one.
        return (T) revision(user.getRevision()).id(user.getId());
    }

}
