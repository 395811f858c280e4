/*
 * Carries a user name and password to the server and brings back the result of checking them for
 * the current user. The server fills errorMessage in initialize, and SecureActionsDialog treats a
 * null errorMessage as success.
 */
package com.cydevia.alm.shared.tracker.signatures;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class CredentialsCheck implements CanBeInitializedOnServer {
    private String userId;
    private String password;

    public String errorMessage;

    @SuppressWarnings("unused")
    private CredentialsCheck() {
    }

    public CredentialsCheck(@NotNull String userId, @NotNull String password) {
        this.userId = userId;
        this.password = password;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Any non-null text returned here is shown by the dialog as the reason the check failed.
        errorMessage = transaction.utils().verifyCurrentUserCredentials(userId, password);
    }
}
