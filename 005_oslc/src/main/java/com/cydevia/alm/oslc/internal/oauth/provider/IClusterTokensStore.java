/*
 * Contract for storing OAuthCredentials by access token and by request token; request tokens are
 * taken out by removal, while access tokens are read by lookup.
 */
package com.cydevia.alm.oslc.internal.oauth.provider;

import com.cydevia.alm.oslc.internal.oauth.OAuthCredentials;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IClusterTokensStore {
	void addAccessTokenToCredentials(@NotNull String accessToken, @NotNull OAuthCredentials credentials);

	@Nullable
	OAuthCredentials getAccessTokenToCredentials(@NotNull String oauthToken);

	void addRequestTokenToCredentials(@NotNull String requestToken, @NotNull OAuthCredentials credentials);

	/**
	 * Returns null when nothing is stored under the token.
	 */
	@Nullable
	OAuthCredentials removeRequestTokenToCredentials(@NotNull String requestToken);

}
