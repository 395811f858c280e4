package com.cydevia.alm.ws.services;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.SubjectStorage;
import com.cydevia.platform.internal.security.WithAuthenticationContext;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.TcssToken;

import java.rmi.RemoteException;

import javax.security.auth.Subject;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.session.Session;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The authentication facade.
 */
public class AuthFacade {

	/**
	 * Only the user name and session are logged; the password and token never reach the log.
	 */
	private static final Logger LOG = Logger.getLogger(AuthFacade.class);

	/**
	 * The session key under which the {@link Subject} of the user is stored.
	 */
	public static final String SUBJECT_KEY = "cydevia.subject";

	@NotNull
	private final ISecurityService securityService;

	public AuthFacade() {
		IPlatform platform = PlatformContext.getPlatform();
		securityService = (ISecurityService) platform.lookupService(ISecurityService.class);
	}

	/**
	 * Logs in to Cydevia using credentials provided in the parameters.
	 * 
	 * @param mangledUserName
	 *            the name of the user
	 * @param password
	 *            the corresponding password
	 * @throws AxisFault
	 *             if {@code mangledUserName} and {@code password} are not
	 *             correct user credentials
	 */
	public void logIn(@NotNull final String mangledUserName, @NotNull final String password) throws RemoteException {
		// The session is fetched before anything else so that the log line and the stored Subject
		// both refer to the same Axis session.
		final Session session = getSession();
		final SubjectStorage subjectStorage = SubjectStorage.getInstance();
		// A cached Subject for this exact name and password skips license validation and the
		// security service login entirely.
		Subject subject = subjectStorage.getStoredSubject(mangledUserName, password);

		if (subject == null) {
			final LicenseValidator licenseValidator = LicenseValidator.getInstance();
			final String userName = licenseValidator.extractRealName(mangledUserName);
			LOG.info("Logging in user " + userName + " into " + session);

			// License validation runs before the password check, so an unlicensed user gets a
			// license fault even with wrong credentials.
			licenseValidator.validateUser(mangledUserName);

			try {
				// The web services authentication context is open only for the login call and is
				// closed even when the login throws.
				try (WithAuthenticationContext context = new WithAuthenticationContext(WithAuthenticationContext.Context.webservices)) {
					subject = this.securityService.login(userName, password, "webservices");
				}
			} catch (AuthenticationFailedException ex) {
				// Authentication failures are wrapped in an AxisFault so the client receives a
				// SOAP fault instead of an internal exception type.
				throw new AxisFault("Authentication failed.", ex);
			}
		}

		session.set(SUBJECT_KEY, subject);
	}

	/**
	 * Logs in to Cydevia using the {@code token} provided.
	 * 
	 * @param mechanism
	 *            the authentication mechanism; for {@code TCSS} the token is
	 *            combined with the user name
	 * @param username
	 *            name of the user for whom this token was generated, required
	 *            for {@code TCSS}
	 * @param token
	 *            the token that is used for the login
	 * 
	 * @throws AxisFault
	 *             if the specified credentials are invalid
	 */
	public void logInWithToken(@NotNull String mechanism, @Nullable String username, @NotNull String token) throws RemoteException {
		// For TCSS the token alone is not enough; it is combined with the user name before login,
		// so a TCSS request without a name is rejected.
		if ("TCSS".equalsIgnoreCase(mechanism)) {
			if (username == null) {
				throw new IllegalArgumentException("username is null");
			}

			token = TcssToken.create(ObjectUtils.notNull(username), token);
		}

		final Session session = getSession();
		Subject subject = null;

		LicenseValidator licenseValidator = LicenseValidator.getInstance();
		// For mechanisms other than TCSS the user name may be null, and it is still passed to name
		// extraction and license validation here.
		final String userName = licenseValidator.extractRealName(username);
		LOG.info("Logging in user " + userName + " into " + session);

		licenseValidator.validateUser(username);

		try {
			try (WithAuthenticationContext context = new WithAuthenticationContext(WithAuthenticationContext.Context.webservices)) {
				// Unlike the password login, no stored Subject is consulted, so every token login
				// goes through the security service.
				subject = this.securityService.loginWithToken(token, "webservices");
			}
		} catch (AuthenticationFailedException ex) {
			throw new AxisFault("Authentication failed.", ex);
		}

		session.set(SUBJECT_KEY, subject);
	}

	/**
	 * Ends the session.
	 */
	public void endSession() {
		final Session session = getSession();
		LOG.info("Log out: " + session);
		// The Subject is removed explicitly before invalidating, so hasSubject reports false for
		// this session object afterwards.
		session.remove(SUBJECT_KEY);
		session.invalidate();
	}

	/**
	 * Checks whether the current session has a Subject.
	 * 
	 * @return {@code true} if there is a Subject
	 */
	public boolean hasSubject() {
		final Session session = getSession();
		if (session.get(SUBJECT_KEY) != null) {
			return true;
		}
		return false;
	}

	private Session getSession() {
		// Relies on an Axis message context for the current thread; outside a web service call
		// there is none.
		return MessageContext.getCurrentContext().getSession();
	}
}
