package com.cydevia.alm.shared.postcommit;

import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents a failure to execute the given post-commit actions.
 * It's basically a (serialized) post-commit action plus some information about
 * this failed attempt to execute it.
 * 
 */
public interface IPostCommitActionClient extends Serializable {
    /**
     * Retries executing the post-commit action.
     * The callback receives the updated instance; its error message is {@code null} if the action succeeded.
     */
    void retry(@NotNull RPCExtendedCallback<PostCommitActionClient> callback);

    /**
     * A more or less human-readable string for presentation to the user. The action has to provide this itself.
     */
    @NotNull
    String getActionTitle();

    /**
     * Null means the action has not failed, or succeeded on the last retry; the dialog only shows
     * entries whose message is non-null.
     */
    @Nullable
    String getErrorMessage();
    
    void setErrorMessage(@NotNull String errorMessage);

    /**
     * Set when the failure needs an OAuth authorization first; the dialog sends the user to this
     * URL before retrying.
     */
    @Nullable
    String getoAuthAuthorizeUrl();

    void setoAuthAuthorizeUrl(@Nullable String oAuthAuthorizeUrl);
}
