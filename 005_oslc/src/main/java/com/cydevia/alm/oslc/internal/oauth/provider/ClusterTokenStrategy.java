/*
 * Issues and checks server-side OAuth 1.0a tokens for a Lyo provider. Three maps hold the state:
 * request token to `SharedRequestTokenData`, access token to consumer key, and any token to its
 * secret, each with its own lock. On a cluster node the maps and exclusive locks come from the
 * cluster service so all nodes share them; otherwise they are local LRU caches with
 * `ReentrantLock`s. The expected order is `generateRequestToken`, `markRequestTokenAuthorized`,
 * `generateVerificationCode`, `validateVerificationCode`, then `generateAccessToken`, after which
 * `validateAccessToken` and `getTokenSecret` serve each request. The user's credentials follow the
 * token through `IClusterTokensStore`, linked to the request token on authorization and moved to
 * the access token on exchange.
 */
package com.cydevia.alm.oslc.internal.oauth.provider;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.internal.oauth.OAuthCredentials;
import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.IUserCredentials;
import com.cydevia.platform.security.auth.TokenCredentials;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.eclipse.lyo.server.oauth.core.OAuthRequest;
import org.eclipse.lyo.server.oauth.core.token.LRUCache;
import org.eclipse.lyo.server.oauth.core.token.TokenStrategy;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple tokens generation with LRU caching storage.
 * In a cluster, tokens are kept in cluster-wide shared map stores guarded by cluster locks.
 */
public class ClusterTokenStrategy implements TokenStrategy {
	/**
	 * Capacities used only for the local LRU caches; cluster map stores are not sized here.
	 */
	private static final int REQUEST_TOKEN_MAX_ENTIRES = 500;
	private static final int ACCESS_TOKEN_MAX_ENTRIES = 5000;

	@NotNull
	private final IClusterTokensStore clusterTokensStore;

	/**
	 * Supplies the current subject whose credentials are linked to a request token when it is
	 * authorized.
	 */
	@NotNull
	private final ISecurityService securityService;

	@NotNull
	private Map<String /* oauth_token */, SharedRequestTokenData> requestTokens;
	@NotNull
	private Map<String /* oauth_token */, String /* clientId (consumer key) */> accessTokens;
	@NotNull
	private Map<String /* oauth_token */, String /* token secret */> tokenSecrets;

	@NotNull
	private final Lock requestTokensLock;
	@NotNull
	private final Lock accessTokensLock;
	@NotNull
	private final Lock tokenSecretsLock;

	/**
	 * Serializable so it can be stored in a cluster map store; changes made through its setters
	 * only reach other nodes after the object is put back into `requestTokens`.
	 */
	public static class SharedRequestTokenData implements java.io.Serializable {

		private static final long serialVersionUID = 1L;
		@NotNull
		private String consumerKey;
		private boolean authorized;
		@Nullable
		private String callback;
		@Nullable
		private String verificationCode;

		/**
		 * The verification code stays null until `generateVerificationCode` sets it.
		 */
		public SharedRequestTokenData(@NotNull String consumerKey) {
			this.consumerKey = consumerKey;
			this.authorized = false;
			this.callback = null;
		}

		public SharedRequestTokenData(@NotNull String consumerKey, @NotNull String callback) {
			this.consumerKey = consumerKey;
			this.authorized = false;
			this.callback = callback;
		}

		@NotNull
		public String getConsumerKey() {
			return consumerKey;
		}

		public void setConsumerKey(@NotNull String consumerKey) {
			this.consumerKey = consumerKey;
		}

		public boolean isAuthorized() {
			return authorized;
		}

		public void setAuthorized(boolean authorized) {
			this.authorized = authorized;
		}

		@Nullable
		public String getCallback() {
			return callback;
		}

		public void setCallback(@NotNull String callback) {
			this.callback = callback;
		}

		@Nullable
		public String getVerificationCode() {
			return verificationCode;
		}

		public void setVerificationCode(@NotNull String verificationCode) {
			this.verificationCode = verificationCode;
		}
	}

	@Inject
	public ClusterTokenStrategy(@NotNull ClusterService clusterService, @NotNull IClusterTokensStore clusterTokensStore,
							@NotNull ISecurityService securityService) {
		this.clusterTokensStore = clusterTokensStore;
		this.securityService = securityService;

		// Each store and lock is located under the current cluster's id, so all nodes of that
		// cluster share them.
		if (clusterService.isCluster()) {
			ILocation requestTokensStoreLocation = clusterService.location().cluster(clusterService.info().getCluster().getId()).oauthRequestTokensStore();
			this.requestTokens = clusterService.store().createMapStore(requestTokensStoreLocation);
			ILocation accessTokensStoreLocation = clusterService.location().cluster(clusterService.info().getCluster().getId()).oauthAccessTokensStore();
			this.accessTokens = clusterService.store().createMapStore(accessTokensStoreLocation);
			ILocation tokenSecretsStoreLocation = clusterService.location().cluster(clusterService.info().getCluster().getId()).oauthTokenSecretsStore();
			this.tokenSecrets = clusterService.store().createMapStore(tokenSecretsStoreLocation);

			ILocation requestTokensLockLocation = clusterService.location().cluster(clusterService.info().getCluster().getId()).oauthRequestTokensLock();
			this.requestTokensLock = clusterService.locks().newExclusiveLock(requestTokensLockLocation);
			ILocation accessTokensLockLocation = clusterService.location().cluster(clusterService.info().getCluster().getId()).oauthAccessTokensLock();
			this.accessTokensLock = clusterService.locks().newExclusiveLock(accessTokensLockLocation);

			ILocation tokenSecretsLockLocation = clusterService.location().cluster(clusterService.info().getCluster().getId()).oauthTokenSecretsLock();
			this.tokenSecretsLock = clusterService.locks().newExclusiveLock(tokenSecretsLockLocation);
		} else {
			// The secrets cache holds secrets of both token kinds, so its capacity is the sum of
			// the other two, 5000 + 500 = 5500.
			this.requestTokens = new LRUCache(REQUEST_TOKEN_MAX_ENTIRES);
			this.accessTokens = new LRUCache(ACCESS_TOKEN_MAX_ENTRIES);
			this.tokenSecrets = new LRUCache(ACCESS_TOKEN_MAX_ENTRIES + REQUEST_TOKEN_MAX_ENTIRES);
			this.requestTokensLock = new ReentrantLock();
			this.accessTokensLock = new ReentrantLock();
			this.tokenSecretsLock = new ReentrantLock();
		}

	}

	public void generateRequestToken(OAuthRequest oAuthRequest) throws IOException {
		OAuthAccessor accessor = oAuthRequest.getAccessor();
		// Token and secret are independent random UUID strings.
		accessor.requestToken = generateTokenString();
		accessor.tokenSecret = generateTokenString();

		// Stored as received; it is null when the message carries no `oauth_callback`.
		String callback = oAuthRequest.getMessage().getParameter("oauth_callback");
		this.requestTokensLock.lock();
		try {
			requestTokens.put(accessor.requestToken, new SharedRequestTokenData(accessor.consumer.consumerKey, callback));
		} finally {
			this.requestTokensLock.unlock();
		}
		// The secret is stored under a separate lock, so for a short time the request token can be
		// present while its secret is not yet stored.
		this.tokenSecretsLock.lock();
		try {
			tokenSecrets.put(accessor.requestToken, accessor.tokenSecret);
		} finally {
			this.tokenSecretsLock.unlock();
		}

	}

	public String validateRequestToken(HttpServletRequest httpRequest, OAuthMessage message) throws OAuthException, IOException {
		// Returns the consumer key recorded at issue time; an unknown token throws
		// `token_rejected`.
		return getRequestTokenData(message.getToken()).getConsumerKey();
	}

	public String getCallback(HttpServletRequest httpRequest, String requestToken) throws OAuthProblemException {
		return getRequestTokenData(requestToken).getCallback();
	}

	public void markRequestTokenAuthorized(HttpServletRequest httpRequest, String requestToken) throws OAuthProblemException {
		this.requestTokensLock.lock();
		try {
			SharedRequestTokenData requestTokenData = getRequestTokenData(requestToken);
			requestTokenData.setAuthorized(true);
			// Put back after the change so a cluster map store sees the authorized flag.
			requestTokens.put(requestToken, requestTokenData);
		} finally {
			this.requestTokensLock.unlock();
		}

		// When the current subject has no user credentials, nothing is linked and the later access
		// token carries none.
		OAuthCredentials currentSubjectCredentials = getCredentialsFromSubject(this.securityService.getCurrentSubject());
		if (currentSubjectCredentials != null) {
			clusterTokensStore.addRequestTokenToCredentials(requestToken, currentSubjectCredentials);
		}
	}

	public boolean isRequestTokenAuthorized(HttpServletRequest httpRequest, String requestToken) throws OAuthProblemException {
		return getRequestTokenData(requestToken).isAuthorized();
	}

	public String generateVerificationCode(HttpServletRequest httpRequest, String requestToken) throws OAuthProblemException {
		// Each call replaces any earlier code for the token, so only the latest one validates.
		String verificationCode = generateTokenString();
		this.requestTokensLock.lock();
		try {
			SharedRequestTokenData requestTokenData = getRequestTokenData(requestToken);
			requestTokenData.setVerificationCode(verificationCode);
			requestTokens.put(requestToken, requestTokenData);
		} finally {
			this.requestTokensLock.unlock();
		}

		return verificationCode;
	}

	public void validateVerificationCode(OAuthRequest oAuthRequest) throws OAuthException, IOException {
		String verificationCode = oAuthRequest.getMessage().getParameter("oauth_verifier");
		// A missing verifier gives `oauth_parameters_absent`; a mismatch, including a token that
		// never got a code and so holds null, gives `oauth_parameters_rejected`.
		if (verificationCode == null) {
			throw new OAuthProblemException("oauth_parameters_absent");
		}
		SharedRequestTokenData tokenData = getRequestTokenData(oAuthRequest);
		if (!verificationCode.equals(tokenData.getVerificationCode())) {
			throw new OAuthProblemException("oauth_parameters_rejected");
		}
	}

	public void generateAccessToken(OAuthRequest oAuthRequest) throws OAuthProblemException, IOException {
		// The credentials link is taken out before the authorization check below, even when that
		// check then throws.
		OAuthCredentials requestTokenSubjectCredentials = clusterTokensStore.removeRequestTokenToCredentials(oAuthRequest.getMessage().getToken());

		OAuthAccessor accessor = oAuthRequest.getAccessor();
		String requestToken = oAuthRequest.getMessage().getToken();
		this.requestTokensLock.lock();
		try {
			// Unknown tokens throw `token_rejected` from the lookup, and unauthorized ones throw
			// `additional_authorization_required`; on success the request token is removed, so it
			// cannot be exchanged a second time.
			if (!isRequestTokenAuthorized(oAuthRequest.getHttpRequest(), requestToken)) {
				throw new OAuthProblemException("additional_authorization_required");
			}

			requestTokens.remove(requestToken);
		} finally {
			this.requestTokensLock.unlock();
		}

		accessor.accessToken = generateTokenString();

		this.accessTokensLock.lock();
		try {
			accessTokens.put(accessor.accessToken, accessor.consumer.consumerKey);
		} finally {
			this.accessTokensLock.unlock();
		}

		// The access token gets a fresh secret rather than reusing the request token's.
		accessor.tokenSecret = generateTokenString();

		this.tokenSecretsLock.lock();
		try {
			// The request token's secret is dropped and the new one stored under the access token
			// in one locked step.
			tokenSecrets.remove(requestToken);
			tokenSecrets.put(accessor.accessToken, accessor.tokenSecret);
		} finally {
			this.tokenSecretsLock.unlock();
		}

		// Clearing this leaves the accessor carrying only the access token.
		accessor.requestToken = null;

		// Moves the user's credentials from the consumed request token to the new access token.
		if (requestTokenSubjectCredentials != null) {
			clusterTokensStore.addAccessTokenToCredentials(accessor.accessToken, requestTokenSubjectCredentials);
		}
	}

	public void validateAccessToken(OAuthRequest oAuthRequest) throws OAuthException, IOException {
		accessTokensLock.lock();
		try {
			// An unknown token yields null, which fails the comparison, as does a token issued to
			// a different consumer; both throw `token_rejected`.
			String actualValue = accessTokens.get(oAuthRequest.getMessage().getToken());
			if (!oAuthRequest.getConsumer().consumerKey.equals(actualValue)) {
				throw new OAuthProblemException("token_rejected");
			}
		} finally {
			accessTokensLock.unlock();
		}
	}

	/**
	 * Serves both request and access tokens, since secrets for both kinds share one map.
	 */
	public String getTokenSecret(HttpServletRequest httpRequest, String token) throws OAuthProblemException {
		tokenSecretsLock.lock();
		try {
			String tokenSecret = tokenSecrets.get(token);
			if (tokenSecret == null) {
				throw new OAuthProblemException("token_rejected");
			}

			return tokenSecret;
		} finally {
			tokenSecretsLock.unlock();
		}
	}

	/**
	 * Central lookup for request token data; it throws rather than returning null, so callers can
	 * use the result directly.
	 */
	@NotNull
	protected SharedRequestTokenData getRequestTokenData(@NotNull String requestToken) throws OAuthProblemException {
		this.requestTokensLock.lock();
		try {
			SharedRequestTokenData tokenData = requestTokens.get(requestToken);
			if (tokenData == null) {
				throw new OAuthProblemException("token_rejected");
			}

			return tokenData;
		} finally {
			this.requestTokensLock.unlock();
		}
	}

	@NotNull
	protected String generateTokenString() {
		// Used for tokens, secrets and verification codes alike.
		return UUID.randomUUID().toString();
	}


	@NotNull
	protected SharedRequestTokenData getRequestTokenData(@NotNull OAuthRequest oAuthRequest) throws OAuthProblemException, IOException {
		return getRequestTokenData(oAuthRequest.getMessage().getToken());
	}

	/**
	 * When both token and plain credentials are present, the token login is preferred; with only
	 * plain credentials, the login id and password are used. Otherwise it returns null, and in
	 * every case only the first element of each set is taken.
	 */
	@Nullable
	private OAuthCredentials getCredentialsFromSubject(@NotNull Subject subject) {
		Set<IUserCredentials> publicCreds = subject.getPublicCredentials(IUserCredentials.class);
		Set<TokenCredentials> privCreds = subject.getPrivateCredentials(TokenCredentials.class);

		if (!privCreds.isEmpty() && !publicCreds.isEmpty()) { // if principal is logged with TokenCredentials
			IUserCredentials plainCredentials = publicCreds.iterator().next();
			TokenCredentials tokenCredentials = privCreds.iterator().next();

			return new OAuthCredentials(plainCredentials.getLoginId(), tokenCredentials);
		} else if (!publicCreds.isEmpty()) { // if principal is logged with IUserCredentials
			IUserCredentials plainCredentials = publicCreds.iterator().next();

			return new OAuthCredentials(plainCredentials.getLoginId(), plainCredentials.getPassword());
		}

		return null;
	}
}
