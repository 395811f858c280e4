/*
 * Extends net.oauth's OAuthClient only to change what is sent with a request-token request.
 */
package com.cydevia.alm.oslc.internal.oauth;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.client.OAuthClient;
import net.oauth.http.HttpClient;

import org.jetbrains.annotations.NotNull;

class OAuthClientExt extends OAuthClient {

    public OAuthClientExt(HttpClient httpClient4) {
        super(httpClient4);
    }

    /**
     * Ignores the caller's parameters and sends one parameter, oauth_callback, set to the
     * consumer's callback URL. The base class then performs the request, so any other parameters
     * the caller passed are dropped.
     */
    @Override
    public @NotNull OAuthMessage getRequestTokenResponse(OAuthAccessor accessor, String httpMethod,
            Collection<? extends Map.Entry> parameters) throws IOException, OAuthException, URISyntaxException {
        // send only the callback URL with the request token request (OAuth 1.0a flow)
        Collection<Map.Entry> params = new ArrayList<Map.Entry>(1);
        params.add(new OAuth.Parameter(OAuth.OAUTH_CALLBACK, accessor.consumer.callbackURL));

        parameters = params;
        return super.getRequestTokenResponse(accessor, httpMethod, parameters);
    }
}
