/*
 * Defines the client side of an OAuth exchange with an OSLC provider. A client obtains a request
 * token, trades it together with a verifier for an access token, and then reads and updates
 * resources, each call returning a Wink ClientResponse. hasRequestToken and hasAccessToken report
 * how far that exchange has gone. The nested mapper turns OAuth problem codes into localized
 * messages for display.
 */
package com.cydevia.alm.oslc.internal.oauth;

import com.cydevia.platform.i18n.Localization;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuth;
import net.oauth.OAuthException;

import org.apache.commons.httpclient.URIException;
import org.apache.wink.client.ClientResponse;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IOslcOAuthClient {

    /**
     * Takes the token and verifier that the provider sends back to the callback.
     * OAuthCallbackServlet calls this and treats any exception as a failed authorization.
     */
    void getAccessToken(@NotNull String requestToken, @NotNull String oauthVerifier) throws IOException, OAuthException,
            URISyntaxException;

    boolean hasRequestToken();

    boolean hasAccessToken();

    ClientResponse getResource(String uri, String accept) throws IOException, OAuthException, URIException, URISyntaxException;

    ClientResponse updateResource(String uri, Object data, String contentType, String ifMatchEtag, String accept)
            throws IOException, OAuthException, URISyntaxException;

    /**
     * Starts the exchange by asking the provider for a request token. The annotation marks the
     * result as never null.
     */
    @NotNull
    String getRequestToken() throws IOException, OAuthException, URISyntaxException;

    /**
     * Translates problem strings from the net.oauth library into user-facing text through
     * Localization.
     */
    public static class OAuthMessageMapper {

        /**
         * Compares the code against the OAuth.Problems constants one after another and returns the
         * localized text of the first match. For example, the TOKEN_EXPIRED code yields the string
         * under the key oslc.oauth.oauthTokenExpired. Codes that match nothing return null, so the
         * caller can fall back to the raw exception message, as OAuthCallbackServlet does.
         */
        public static @Nullable String getCydeviaOAuthMessage(@NotNull String oauthProblem) {
            if (oauthProblem.equals(OAuth.Problems.VERSION_REJECTED)) {
                return Localization.getString("oslc.oauth.oauthVersionRejected"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.TIMESTAMP_REFUSED)) {
                return Localization.getString("oslc.oauth.oauthTimestampRefused"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.SIGNATURE_INVALID)) {
                return Localization.getString("oslc.oauth.oauthSignatureInvalid"); //$NON-NLS-1$
            }
            // Also treats the literal "invalid_consumer_key" as an unknown consumer key, since
            // that spelling is not among the OAuth.Problems constants.
            if (oauthProblem.equals(OAuth.Problems.CONSUMER_KEY_UNKNOWN) || oauthProblem.equals("invalid_consumer_key")) { //$NON-NLS-1$
                return Localization.getString("oslc.oauth.oauthConsumerKeyUnknown"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.CONSUMER_KEY_REJECTED)) {
                return Localization.getString("oslc.oauth.oauthConsumerKeyRejected"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.CONSUMER_KEY_REFUSED)) {
                return Localization.getString("oslc.oauth.oauthConsumerKeyRefused"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.TOKEN_USED)) {
                return Localization.getString("oslc.oauth.oauthTokenAlreadyUsed"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.TOKEN_EXPIRED)) {
                return Localization.getString("oslc.oauth.oauthTokenExpired"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.TOKEN_REVOKED)) {
                return Localization.getString("oslc.oauth.oauthTokenRevoked"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.TOKEN_REJECTED)) {
                return Localization.getString("oslc.oauth.oauthTokenRejected"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.ADDITIONAL_AUTHORIZATION_REQUIRED)) {
                return Localization.getString("oslc.oauth.oauthAdditionalAuthRequired"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.PERMISSION_UNKNOWN)) {
                return Localization.getString("oslc.oauth.oauthPermissionUnknown"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.PERMISSION_DENIED)) {
                return Localization.getString("oslc.oauth.oauthPermissionDenied"); //$NON-NLS-1$
            }
            if (oauthProblem.equals(OAuth.Problems.USER_REFUSED)) {
                return Localization.getString("oslc.oauth.oauthUserRefused"); //$NON-NLS-1$
            }
            // Reached for every code not listed above, including codes defined only by a provider.
            return null;
        }

    }

}
