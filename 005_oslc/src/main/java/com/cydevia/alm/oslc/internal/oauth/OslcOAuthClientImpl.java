/*
 * Gives an OAuth 1.0a consumer on top of Lyo's OSLC OAuth client, with the token state kept in the
 * inherited `accessor`. A caller first calls `getRequestToken`, sends the user to the provider to
 * approve it, then calls `getAccessToken` with the returned verifier, and can check progress with
 * `hasRequestToken` and `hasAccessToken`. `getResourceInternal` builds a request message only once
 * an access token exists and otherwise throws a redirect. Each network call wraps the shared
 * client pool in a fresh `OAuthClientExt`.
 */
package com.cydevia.alm.oslc.internal.oauth;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.client.httpclient4.HttpClient4;

import org.apache.wink.client.httpclient.ApacheHttpClientConfig;
import org.eclipse.lyo.client.oslc.OAuthRedirectException;
import org.eclipse.lyo.client.oslc.OslcOAuthClient;
import org.jetbrains.annotations.NotNull;

/**
 * OAuth client
 */
public class OslcOAuthClientImpl extends OslcOAuthClient implements IOslcOAuthClient
{
	public OslcOAuthClientImpl (
			@NotNull final String requestTokenURL,
			@NotNull final String authorizationTokenURL,
			@NotNull final String accessTokenURL,
			@NotNull final String consumerKey,
			@NotNull final String consumerSecret,
			@NotNull final String oauthRealmName,
			@NotNull final String callback)
	{
		super(requestTokenURL, authorizationTokenURL, accessTokenURL, consumerKey, consumerSecret, oauthRealmName, callback);

		// Chunked request bodies are turned off only when the inherited config is the Apache HTTP
		// client one; other config types are left as they are.
		if (getClientConfig() instanceof ApacheHttpClientConfig) {
			((ApacheHttpClientConfig) getClientConfig()).setChunked(false);
		}
	}

    @NotNull
    protected OAuthMessage getResourceInternal (
            final String url,
            final String httpMethod,
            boolean restart)
            throws IOException, OAuthException, URISyntaxException
    {
        final OAuthClientExt client = new OAuthClientExt(new HttpClient4(getClientPool()));
        // With no request token yet, one is fetched and stored in `accessor`, then the caller is
        // sent to the provider's authorization page by the exception it must handle.
        if (accessor.requestToken == null)
        {
            client.getRequestToken(accessor);

            throw new OAuthRedirectException(accessor.consumer.serviceProvider.userAuthorizationURL, accessor);
        }

        // A request token exists but has not been exchanged yet, so the caller is redirected again
        // without fetching a new request token.
        if (accessor.accessToken == null)
        {
            throw new OAuthRedirectException(accessor.consumer.serviceProvider.userAuthorizationURL, accessor);
        }

        // Builds the message for the given method and URL from the accessor's consumer and tokens
        // without sending it; no extra parameters are added.
        return accessor.newRequestMessage(httpMethod, url, null);
    }

	@Override
	@NotNull
	public String getRequestToken() throws IOException, OAuthException, URISyntaxException {
		final OAuthClientExt client = new OAuthClientExt(new HttpClient4(getClientPool()));
        // The fetched request token and its secret are written into the shared `accessor`, so
        // later calls and `hasRequestToken` see them.
        client.getRequestToken(accessor);
        return accessor.requestToken;
    }

	@Override
	public void getAccessToken(@NotNull String requestToken, @NotNull String verifier) throws IOException, OAuthException, URISyntaxException {
		final OAuthClientExt client = new OAuthClientExt(new HttpClient4(getClientPool()));
		// The request token and the user's verifier go as explicit `oauth_token` and
		// `oauth_verifier` parameters on a GET exchange; the resulting access token lands in
		// `accessor`.
		List<Map.Entry> parameters = new ArrayList(2);
		parameters.add(new OAuth.Parameter("oauth_token", requestToken));
		parameters.add(new OAuth.Parameter("oauth_verifier", verifier));
		client.getAccessToken(accessor, "GET", parameters);
	}

	@Override
	public boolean hasRequestToken() {
		// An empty string counts as no token, the same as null.
		if (accessor.requestToken != null && !"".equals(accessor.requestToken)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean hasAccessToken() {
		// An empty string counts as no access token, the same as null.
		if (accessor.accessToken != null && !"".equals(accessor.accessToken)) {
			return true;
		} else {
			return false;
		}
	}
}
