/*
 * Plugs OAuth token authentication into the portal's authenticator interface. Each call creates a
 * new Guice-injected OAuthAuthenticator and returns whether it logged the request in.
 */
package com.cydevia.alm.oslc.internal.oauth;

import com.cydevia.portal.tomcat.auth.IAuthenticationContext;
import com.cydevia.portal.tomcat.auth.IAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public final class OAuthAuthenticatorService implements IAuthenticator {

    public boolean authenticate(@NotNull IAuthenticationContext context, @NotNull HttpServletRequest request,
            @NotNull HttpServletResponse response) {
        OAuthAuthenticator authenticator = new OAuthAuthenticator(context);
        return authenticator.authenticate(request, response);
    }

}
