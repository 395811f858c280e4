/*
 * Looks users up within a read-only transaction: getBy resolves a UserReference to a new
 * ProxyUser, and exists reports whether the reference resolves. Both selectors go through
 * getUserByReference, which fetches the tracker user by id and then loads the revision that the
 * reference requests. The tracker service comes from the platform.
 */
package com.cydevia.alm.server.api.model.user;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.ProxyModelObjectsBase;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.api.model.user.UserSelector;
import com.cydevia.alm.shared.api.model.user.Users;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;

public class ProxyUsers extends ProxyModelObjectsBase<User, UserReference> implements Users {

    /**
     * Looked up from the platform once per ProxyUsers instance, when the instance is created.
     */
    private ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(
            ITrackerService.class);

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyUsers(@NotNull InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public PrototypeEnum prototype() {
        return PrototypeEnum.User;
    }

    @Override
    @NotNull
    public String getOldApiPrototype() {
        return "User";
    }

    @Override
    @NotNull
    public UserSelector<User> getBy() {
        return new UserSelectorImpl<User>() {
            @Override
            @NotNull
            public User reference(@NotNull UserReference reference) {
                IUser user = getUserByReference(reference);
                // A new proxy is created on every lookup; nothing is cached here.
                return new ProxyUser(user, transaction);
            }
        };
    }

    @Override
    @NotNull
    public UserSelector<Boolean> exists() {
        return new UserSelectorImpl<Boolean>() {
            @Override
            @NotNull
            public Boolean reference(@NotNull UserReference reference) {
                IUser user = getUserByReference(reference);
                // The lookup result is dereferenced without a null check, and existence is decided
                // by isUnresolvable on the loaded object.
                return !user.isUnresolvable();
            }
        };
    }

    @NotNull
    private IUser getUserByReference(@NotNull UserReference reference) {
        IUser user = trackerService.getTrackerUser(reference.id());
        // The same object is re-read at the requested revision; references from
        // getReferenceToCurrent pass null here, and how null is handled is up to the data service.
        user = (IUser) user.getDataSvc().getVersionedInstance(user.getObjectId(), reference.requestedRevision());
        return user;
    }

}
