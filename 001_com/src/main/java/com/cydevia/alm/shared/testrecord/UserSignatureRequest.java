/*
 * Carries a user id to the server and brings back that user's display label and avatar URL, which
 * initialize fills in within a read-only transaction. SignatureDisplayDialog sends it and reads
 * the two values in its callback.
 */
package com.cydevia.alm.shared.testrecord;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class UserSignatureRequest implements CanBeInitializedOnServer {

    private static final long serialVersionUID = 1L;

    private String userId;
    /**
     * This field and avatarUrl stay null on an instance that has not been initialized.
     */
    private String userName;
    private String avatarUrl;

    private UserSignatureRequest() {

    }

    public UserSignatureRequest(@NotNull String userId) {
        this.userId = userId;
    }

    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Looks the user up by the id given at construction. The label and the avatar field's URL
        // are copied into the fields the getters return.
        User user = transaction.users().getBy().id(userId);
        userName = user.label();
        avatarUrl = user.fields().avatarFileName().url();
    }

    @NotNull
    public String getUserName() {
        return userName;
    }

    @NotNull
    public String getAvatarUrl() {
        return avatarUrl;
    }
}
