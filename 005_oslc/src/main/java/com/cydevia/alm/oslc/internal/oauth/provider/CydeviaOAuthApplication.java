/*
 * Connects the Lyo OAuth provider to the platform. Authentication and admin checks go to the
 * security service, the application name comes from the platform service, and access tokens are
 * resolved through the shared token store. getOAuthSubjectCredentials turns an OAuth-signed
 * request into a username and credentials. It passes the request through FixForwardedHostFilter
 * and does the validation inside that filter's chain callback. Password login is not supported and
 * throws.
 */
package com.cydevia.alm.oslc.internal.oauth.provider;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.internal.oauth.OAuthCredentials;
import com.cydevia.alm.oslc.provider.FixForwardedHostFilter;
import com.cydevia.platform.IPlatformService;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.tomcat.spi.ICredentialsProvider;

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
import org.eclipse.lyo.server.oauth.core.Application;
import org.eclipse.lyo.server.oauth.core.AuthenticationException;
import org.eclipse.lyo.server.oauth.core.OAuthRequest;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CydeviaOAuthApplication implements Application {
  private static final Logger log = Logger.getLogger(CydeviaOAuthApplication.class);

  private static final String REALM = "CydeviaRealm";

  @NotNull private final ISecurityService securityService;
  @NotNull private final IPlatformService platformService;
  @NotNull private final IClusterTokensStore clusterTokensStore;

  @Inject
  public CydeviaOAuthApplication(@NotNull ISecurityService securityService, @NotNull IPlatformService platformService,
      @NotNull IClusterTokensStore clusterTokensStore) {
    this.securityService = securityService;
    this.platformService = platformService;
    this.clusterTokensStore = clusterTokensStore;
  }

  @Override
  public void login(HttpServletRequest request, String id, String password) throws AuthenticationException {
    // Not Implemented
    throw new UnsupportedOperationException("Not Implemented");
  }

  @Override
  public boolean isAuthenticated(HttpServletRequest request) {
    // A request counts as authenticated whenever the security service has a current subject; the
    // request argument itself is not consulted.
    if (this.securityService.getCurrentSubject() != null) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isAdminSession(HttpServletRequest request) {
    // Admin status means holding the administration permission for the modify action.
    return securityService.hasPermission(AdministrationPermission.forAction("modify"), null);
  }

  @Override
  public String getRealm(HttpServletRequest request) {
    return REALM;
  }

  @Override
  public String getName() {
    return this.platformService.getCydeviaProductName();
  }

  @NotNull
  public IClusterTokensStore getTokenStore() {
    return this.clusterTokensStore;
  }

  @Nullable
  public ICredentialsProvider.Credentials getOAuthSubjectCredentials(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) {
    // The access token and authorize endpoints are skipped and yield null, so these OAuth
    // handshake requests are not themselves checked for an access token.
    if ("/cydevia/oslc/services/oauth/accessToken".equals(request.getRequestURI())
        || "/cydevia/oslc/services/oauth/authorize".equals(request.getRequestURI())) {
      return null;
    }
    try {
      // A one-element array lets the anonymous callback hand its result back; it stays null unless
      // the token validates and maps to stored credentials.
      final ICredentialsProvider.Credentials[] credentials = new ICredentialsProvider.Credentials[1];
      new FixForwardedHostFilter().doFilter(request, response, new FilterChain() {
        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
          HttpServletRequest request = ((HttpServletRequest) servletRequest);
          HttpServletResponse response = (HttpServletResponse) servletResponse;

          OAuthMessage oAuthMessage = OAuthServlet.getMessage(request, null);
          final String token = oAuthMessage.getToken();
          // Requests without an OAuth token return from the callback without touching the
          // response, which leaves the result null.
          if (token == null || token.isEmpty()) {
            return;
          }

          try {
            OAuthRequest oauthRequest = new OAuthRequest(request);
            // The request is validated before the store lookup, so a token found in the store is
            // only used on a validated request.
            oauthRequest.validate();

            final OAuthCredentials credential = clusterTokensStore.getAccessTokenToCredentials(token);
            if (credential == null) {
              log.info("Invalid or expired OAuth token " + token);
              // A missing entry is reported like any other rejection: the catch below writes an
              // OAuth problem response with the realm.
              throw new OAuthProblemException("token_rejected");
            }
            credentials[0] = new ICredentialsProvider.Credentials(credential.getUsername(), credential.getCredentials());
          } catch (OAuthProblemException e) {
            log.info("Failed to validate OAuth token " + token, e);
            OAuthServlet.handleException(response, e, REALM);
          } catch (OAuthException e) {
            // Other OAuth errors only set status 500, and in both failure paths the method returns
            // null with the error status already on the response.
            log.warn("Error validating OAuth token " + token, e);
            // Problem processing the request!
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
        }
      });
      return credentials[0];
    } catch (Exception e) {
      // IO and servlet exceptions from the filter or the callback are rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}
