/*
 * Runs the initialization of an OAuth-protected resource through the universal service. When the
 * server returns an authorization URL and authorization was requested, it runs the token
 * authorization and then initializes again. OAuthHelper.initialize wraps the arguments in an
 * OAuthProcessHandler and starts the first pass. The handler keeps the context, resource and
 * caller's callback for both passes.
 */
package com.cydevia.alm.shared.oslc;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;

public class OAuthHelper {

	public static <T extends AbstractOAuthResource> void initialize(@NotNull UiContext context, @NotNull T resource, boolean authorize, @NotNull RPCCallback<T> initializationCallback) {
		OAuthProcessHandler<T> oAuthProcessHandler = new OAuthProcessHandler<T>(context, resource, initializationCallback);
		oAuthProcessHandler.initializeOslcResource(authorize);
	}

	static class OAuthProcessHandler<T extends AbstractOAuthResource> {
		@NotNull
		UiContext context;

		@NotNull
		T resource;

		@NotNull
		RPCCallback<T> initializationCallback;

		public OAuthProcessHandler(@NotNull UiContext context, @NotNull T resource,
								   @NotNull RPCCallback<T> initializationCallback) {
			this.context = context;
			this.resource = resource;
			this.initializationCallback = initializationCallback;
		}

		/**
		 * With authorize false, the result is always passed on even if an authorization URL is
		 * still returned, so the pass started after a successful authorization cannot start
		 * another one.
		 */
		final void initializeOslcResource(boolean authorize) {

			// initializationCallback is handed to the RPCCallback constructor; each returned
			// result is first copied into the local resource through updateResult.
			context.service().universalService().initialize(resource, new RPCCallback<T>(initializationCallback) {
				@Override
				public void callback(T result) {
					resource.updateResult(result);
					//In case of URL we need to authorize service
					if (result.getOAuthAuthorizeUrl() != null && authorize) {
						String authorizationUrl = result.getOAuthAuthorizeUrl();
						if (authorizationUrl != null) {
							// A failed authorization is reported to the caller's onFailure, and
							// returning true marks the error as handled.
							OAuthTokenAuthorizationHandler tokenAuthorization = new OAuthTokenAuthorizationHandler(context, authorizationUrl, new RPCCallback<Void>() {
								@Override
								public boolean handleError(Throwable caught) {
									initializationCallback.onFailure(caught);
									return true;
								}

								@Override
								public void callback(Void result) {
									//the second pass runs the initialization again, but without authorization
									initializeOslcResource(false);
								}
							});
							tokenAuthorization.initiateAuthorization();
						}
					} else {
						//in case when OAuth is already accepted pass result of token through
						executeParentCallback(result);
					}
				}
			});

		}

	}
}
