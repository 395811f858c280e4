/*
 * Extends Lyo's OAuth service under the /oauth path. confirmCallback refuses out-of-band
 * callbacks; for any other callback it runs the inherited confirmation and then records the
 * request's consumer in the global consumer store. authorize rejects requests without a token and
 * turns an inherited 401 into a 400. The POST routes reuse the GET handlers, and clearOAuthCache
 * empties the current user's entries in the client cache.
 */
package com.cydevia.alm.oslc.internal.oauth.provider;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.internal.oauth.OslcOAuthClientCache;
import com.cydevia.platform.security.ISecurityService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

import org.eclipse.lyo.server.oauth.core.OAuthConfiguration;
import org.eclipse.lyo.server.oauth.core.OAuthRequest;
import org.eclipse.lyo.server.oauth.webapp.services.OAuthService;
import org.jetbrains.annotations.NotNull;

@Path("/oauth")
public class CydeviaOAuthService extends OAuthService {
  /**
   * Filled by field injection, since the no-argument constructor does not receive them.
   */
  @Inject @NotNull private OslcOAuthClientCache oslcOAuthClientCache;
  @Inject @NotNull private ISecurityService securityService;

  public CydeviaOAuthService() {
    super();
  }

  public CydeviaOAuthService(@NotNull HttpServletRequest httpRequest, @NotNull HttpServletResponse httpResponse) {
    // Sets the inherited request and response fields directly, so an instance can work on a given
    // request and response without container injection.
    this.httpRequest = httpRequest;
    this.httpResponse = httpResponse;
  }

  /**
   * Add Consumers to Consumer store during confirm call.
   */
  @Override
  protected boolean confirmCallback(OAuthRequest oAuthRequest) throws OAuthException {
    // Out-of-band callbacks return false before the inherited check runs, and their consumer is
    // not added to the store.
    if (isOob(oAuthRequest)) {
      return false;
    }
    final boolean confirmed = super.confirmCallback(oAuthRequest);
    OAuthConfiguration.getInstance().getConsumerStore().addConsumer(oAuthRequest.getConsumer());
    return confirmed;
  }

  private boolean isOob(@NotNull OAuthRequest oAuthRequest) {
    try {
      return "oob".equals(oAuthRequest.getMessage().getParameter("oauth_callback"));
    } catch (IOException e) {
      // A message that can't be read is treated as out-of-band, so confirmCallback declines it.
      return true;
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  @Path("/clearOAuthCache")
  @GET
  public Response clearOAuthCache() {
    String userId = securityService.getCurrentUser();
    if (userId != null) {
      // With no current user nothing is cleared, yet the response is still 200.
      oslcOAuthClientCache.clear(userId);
    }

    return Response.status(Response.Status.OK).entity("<h1>The oAuth cache has been cleared.</h1>").type("text/html").build();
  }

  @Override
  @GET
  @Path("/authorize")
  public Response authorize() throws ServletException, IOException {
    OAuthMessage oAuthMessage = OAuthServlet.getMessage(httpRequest, null);
    if (oAuthMessage.getToken() == null || oAuthMessage.getToken().isEmpty()) {
      return Response.status(Response.Status.BAD_REQUEST).entity("<h1>400 Bad Request. Empty token.</h1>").type("text/html").build();
    }

    Response response = super.authorize();
    // An unauthorized result from the inherited handler is reported as a plain 400 instead.
    if (response != null && response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
      return Response.status(Response.Status.BAD_REQUEST).entity("<h1>400 Bad Request</h1>").type("text/html").build();
    }
    return response;
  }

  @POST
  @Path("/authorize")
  public Response authorizePost() throws ServletException, IOException {
    return authorize();
  }

  @POST
  @Path("/approveKey")
  @Produces("text/html")
  public Response showApproveKeyPagePost(@QueryParam("key") String key) throws ServletException, IOException {
    return showApproveKeyPage(key);
  }
}
