/*
 * Authenticates an incoming servlet request from its OAuth access token. authenticate skips the
 * access-token and authorize endpoints and passes the request through FixForwardedHostFilter.
 * Inside the filter chain it validates the request with Lyo, looks up the credentials stored for
 * the token and logs the user in through the context's realm. It returns true only when that login
 * succeeds. When an OAuth problem occurs, it writes an OAuth error to the response and returns
 * false. CydeviaOAuthApplication supplies the token store and realm, and is set either by Guice or
 * through the second constructor.
 */
package com.cydevia.alm.oslc.internal.oauth;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.internal.oauth.provider.CydeviaOAuthApplication;
import com.cydevia.alm.oslc.provider.FixForwardedHostFilter;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.portal.tomcat.auth.IAuthenticationContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.server.OAuthServlet;

import org.apache.log4j.Logger;
import org.eclipse.lyo.server.oauth.core.OAuthRequest;
import org.jetbrains.annotations.NotNull;

public final class OAuthAuthenticator {
    @NotNull
    private static final Logger log = Logger.getLogger(OAuthAuthenticator.class);

    @NotNull
    private final IAuthenticationContext context;
    /**
     * authenticateInternal needs this for the token store and the realm.
     */
    private CydeviaOAuthApplication oAuthApp;

    public OAuthAuthenticator(@NotNull IAuthenticationContext context) {
        this.context = context;
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    /**
     * Supplies the application directly, without Guice.
     */
    public OAuthAuthenticator(@NotNull IAuthenticationContext context, @NotNull CydeviaOAuthApplication cydeviaApplication) {
        this.context = context;
        this.oAuthApp = cydeviaApplication;
    }

    @Inject
    public void setCydeviaApplication(@NotNull CydeviaOAuthApplication cydeviaApplication) {
        this.oAuthApp = cydeviaApplication;
    }

    /**
     * Checked IOException and ServletException from the filter chain are rethrown wrapped in
     * RuntimeException.
     */
    public boolean authenticate(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) {
        try {
            return authenticateInternal(request, response);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (ServletException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    public IAuthenticationContext getContext() {
        return context;
    }

    private boolean authenticateInternal(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response)
            throws IOException, ServletException {
        // the OAuth access token and authorization requests should never be authenticated by OAuth
        if (("/cydevia/oslc/services/oauth/accessToken".equals(request.getRequestURI()))
                || "/cydevia/oslc/services/oauth/authorize".equals(request.getRequestURI())) {
            // These two URIs are never logged in by an OAuth token, whatever they carry.
            return false;
        } else {

            // A one-element array lets the anonymous FilterChain report success, because a
            // captured local variable cannot be reassigned.
            final boolean[] returnValue = new boolean[1];
            // The check runs in the chain handed to the filter and uses the request and response
            // the filter passes on. If the chain is never called, the result stays false.
            new FixForwardedHostFilter().doFilter(request, response, new FilterChain() {

                @Override
                public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException,
                        ServletException {
                    HttpServletRequest fixedRequest = (HttpServletRequest) servletRequest;
                    HttpServletResponse fixedResponse = (HttpServletResponse) servletResponse;

                    // Parses the OAuth parameters of the request into a message so the token can
                    // be read.
                    OAuthMessage message = OAuthServlet.getMessage(fixedRequest, null);
                    String token = message.getToken();

                    // A request without a token ends here, returning false and writing nothing to
                    // the response.
                    if ((token == null) || token.isEmpty()) {
                        // no OAuth token, nothing to authenticate
                        return;
                    }
                    try {
                        OAuthRequest oAuthRequest = new OAuthRequest(fixedRequest);
                        // Validation runs before the token lookup. Its failures are handled by the
                        // catch clauses below.
                        oAuthRequest.validate();

                        // The token store maps the access token to the saved credentials of a
                        // user. Null means there is no stored entry.
                        OAuthCredentials cred = oAuthApp.getTokenStore().getAccessTokenToCredentials(token);
                        if (cred == null) {
                            log.info("Invalid or expired OAuth token");
                            // Raising the problem here sends the token_rejected code through the
                            // same error response as a failed validation.
                            throw new OAuthProblemException("token_rejected");
                        }
                        // Login can itself throw OAuthProblemException, for example USER_REFUSED
                        // for a wrong password, which is then handled like a validation problem.
                        cred.login(OAuthAuthenticator.this);
                        returnValue[0] = true;
                    } catch (OAuthProblemException e) {
                        log.info("Failed to validate OAuth token", e);
                        // Writes the OAuth problem report using the realm of the original request,
                        // then flushes so the response is committed.
                        OAuthServlet.handleException(fixedResponse, e, oAuthApp.getRealm(request));
                        fixedResponse.flushBuffer();
                    } catch (OAuthException e) {
                        // Any other OAuth failure sets status 500 with no OAuth body, and the
                        // result stays false.
                        log.warn("Error validating OAuth token", e);
                        fixedResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }

                }

            });
            // True only if the chain ran and the login succeeded.
            return returnValue[0];

        }
    }

}
