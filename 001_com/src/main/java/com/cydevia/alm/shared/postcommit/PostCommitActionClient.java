package com.cydevia.alm.shared.postcommit;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.platform.postcommit.IPostCommitAction;

import org.eclipse.lyo.client.oslc.OAuthRedirectException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Crosses the wire both ways: the server builds it from a failed action, and the client sends it
 * back through persist to retry.
 */
public class PostCommitActionClient implements IsSerializable, IPostCommitActionClient, CanBePersistedOnServer {
    private static final long serialVersionUID = 1L;

    /**
     * The failed action as produced by the server's serialization service; only persist reads it,
     * on the server.
     */
    private String payload;

    private String actionTitle;

    @Nullable
    private String errorMessage;
    
    @Nullable
    private String oAuthAuthorizeUrl;

    // Required by GWT serialization.
    @SuppressWarnings("unused")
    private PostCommitActionClient() {
    }

    public PostCommitActionClient(@NotNull String payload, @NotNull String actionTitle, @Nullable String errorMessage, @Nullable String oAuthAuthorizeUrl) {
        this.payload = payload;
        this.actionTitle = actionTitle;
        this.errorMessage = errorMessage;
        this.oAuthAuthorizeUrl = oAuthAuthorizeUrl;
    }

    /**
     * Retrying is the same as persisting: the server runs persist and returns this object with its
     * updated error state.
     */
    @Override
    public void retry(@NotNull RPCExtendedCallback<PostCommitActionClient> callback) {
        // just persist me
        ClientUiContext.getInstance().service().universalService().persist(this, callback);
    }

    /**
     * This method is executed on a server when this object is going to be persisted.
     * We re-create the stored action, execute it and record the resulting error state, if any.
     * Whoever persists is then going to take care of sending back this instance's
     * current state, which already has got all info on the error event.
     * @param tx 
     */
    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction tx) {
        // The action is rebuilt and executed in this write transaction; its outcome is read back
        // through getException rather than caught here.
        IPostCommitAction action = tx.utils().serialization().deserialize(payload);
        action.execute();
        Exception ex = action.getException();
        // Success clears both fields, so the client sees a null error and drops the entry.
        if (ex == null) {
            this.errorMessage = null;
            this.oAuthAuthorizeUrl = null;
        }
        else {
            // An OAuth redirect keeps the previous error message, so the client still treats the
            // retry as failed and can send the user to the URL.
            if (action.getException() instanceof OAuthRedirectException) {
                this.oAuthAuthorizeUrl = ((OAuthRedirectException) ex).getRedirectURL();
            }
            else {
                // Falls back to toString so an exception without a message still yields a non-null
                // error, which the client needs in order to see a failure.
                this.errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                this.oAuthAuthorizeUrl = null;
            }
        }

    }

    @Override
    @NotNull
    public String getActionTitle() {
        return actionTitle;
    }

    @Override
    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(@NotNull String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    @Nullable
    public String getoAuthAuthorizeUrl() {
        return oAuthAuthorizeUrl;
    }

    @Override
    public void setoAuthAuthorizeUrl(@Nullable String oAuthAuthorizeUrl) {
        this.oAuthAuthorizeUrl = oAuthAuthorizeUrl;
    }
}
