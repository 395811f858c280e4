/*
 * Pairs a username with either a password string or TokenCredentials, as stored against an OAuth
 * access token. When OAuthAuthenticator authenticates a request carrying that token, login replays
 * these credentials against the authentication context's realm.
 */
package com.cydevia.alm.oslc.internal.oauth;

import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.TcssToken;
import com.cydevia.platform.security.auth.TokenCredentials;

import java.io.Serializable;

import net.oauth.OAuth;
import net.oauth.OAuthProblemException;

import org.jetbrains.annotations.NotNull;

public final class OAuthCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final String username;

    @NotNull
    private final Serializable credentials;

    public OAuthCredentials(@NotNull String username, @NotNull Serializable credentials) {
        this.username = username;
        this.credentials = credentials;
    }

    /**
     * For a password, realm.authenticate returning null means rejection and raises USER_REFUSED.
     * For token credentials, the username and token are combined with TcssToken.create and passed
     * to realm.authenticateSSO, and an AuthenticationFailedException there raises TOKEN_REJECTED.
     */
    public void login(@NotNull OAuthAuthenticator authenticator) throws OAuthProblemException {
        if (credentials instanceof String) {
            String password = (String) credentials;
            // actual password verification
            if (authenticator.getContext().getRealm().authenticate(username, password) == null) {
                throw new OAuthProblemException(OAuth.Problems.USER_REFUSED);
            }
        } else if (credentials instanceof TokenCredentials) {
            TokenCredentials tokenCredentials = (TokenCredentials) credentials;
            String tcssToken = TcssToken.create(username, tokenCredentials.getToken());
            try {
                // this should be enough for authentication:
                authenticator.getContext().getRealm().authenticateSSO(tcssToken);
            } catch (AuthenticationFailedException e) {
                throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
            }
        }
    }

    @NotNull
    public String getUsername() {
        return username;
    }

    public @NotNull String getCredentials() {
        // assumes password (string) credentials
        return (String) credentials;
    }

}
