/*
 * Receives the provider's redirect at the end of OAuth authorization. It finds the waiting client
 * for the user and provider in the cache, trades the token and verifier for an access token, and
 * forwards to the OAuth response page. On failure it puts a localized error in the "exception"
 * request attribute.
 */
package com.cydevia.alm.oslc.internal.oauth;

import com.google.inject.Inject;
import com.cydevia.platform.guice.internal.GuicePlatform;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthProblemException;

import org.jetbrains.annotations.NotNull;

public class OAuthCallbackServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	@NotNull
	private static final String VERIFIER_PARAM_NAME = "oauth_verifier"; //$NON-NLS-1$

	@NotNull
	private static final String TOKEN_PARAM_NAME = "oauth_token"; //$NON-NLS-1$

	@Inject
	@NotNull
	private OslcOAuthClientCache oslcOAuthClientCache;
	
	public OAuthCallbackServlet() {
		super();
		// Field injection fills oslcOAuthClientCache, because the servlet container creates this
		// servlet without Guice.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A request without an oauth_verifier parameter gets neither processing nor a forward.
		if (request.getParameter(VERIFIER_PARAM_NAME) != null) {
			String token = request.getParameter(TOKEN_PARAM_NAME);
			String verifier = request.getParameter(VERIFIER_PARAM_NAME);
			String providerId = request.getParameter("providerId"); //$NON-NLS-1$
			String user = request.getParameter("userId"); //$NON-NLS-1$

			// The cache is keyed by the userId and providerId parameters. When no client is
			// cached, the exchange is skipped and the page is shown without an error.
			IOslcOAuthClient client = oslcOAuthClientCache.getOslcClient(user, providerId);

			try {
				if (client != null) {
					client.getAccessToken(token, verifier);
				}
			} catch (Exception ex) {
				// A failed exchange drops the cached client, so a later lookup for this user and
				// provider finds none.
				oslcOAuthClientCache.removeOslcClientMapping(user, providerId);
				String oAuthProblem = ex.getMessage();
				if (ex instanceof OAuthProblemException) {
					// For OAuth problems the problem code replaces the message, so the mapper can
					// recognise it.
					oAuthProblem = ((OAuthProblemException) ex).getProblem();
				}
				// send more user friendly message to UI (localization)
				String message = IOslcOAuthClient.OAuthMessageMapper.getCydeviaOAuthMessage(oAuthProblem);
				if (message != null) {
					request.setAttribute("exception", message);
				} else {
					request.setAttribute("exception", ex.getMessage());
				}
			}

			// show the OAuth response page after callback
			getServletContext().getRequestDispatcher("/WEB-INF/oauthResponse.jsp").forward(request, response);
		}
	}
}
