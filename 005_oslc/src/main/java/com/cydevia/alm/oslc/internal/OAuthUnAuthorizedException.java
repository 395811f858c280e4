/*
 * Signals that OAuth authorization is required and carries the URL the user must visit. Its
 * message is the localized text for key oslc.oauth.oauthRequired.
 */
package com.cydevia.alm.oslc.internal;

import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;

public class OAuthUnAuthorizedException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private String authorizationUrl;
	
	public OAuthUnAuthorizedException(@NotNull String authorizationUrl) {
		super(Localization.getString("oslc.oauth.oauthRequired"));
		this.authorizationUrl = authorizationUrl;
	}
	
	@NotNull
	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

}
