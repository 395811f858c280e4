/*
 * Authenticates a user by name and credentials and, when no stored user exists for that name,
 * creates one on the fly from a repository-level autocreate configuration. The public login runs
 * the whole flow as the system user. For known users it authenticates, then applies the login
 * policy and the license check, logging the subject out on any refusal. For unknown users it
 * validates the name, grants the configured global roles, authenticates, assigns or checks a
 * license, and creates and saves the user in one transaction, undoing roles and session on
 * failure. All four services must be injected through the setters before login is called.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.AutocreateConfig;
import com.cydevia.alm.projects.ILDAPUserSynchronization;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.LoginDeniedException;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.LicenseType;
import com.cydevia.platform.internal.RegistrationResult;
import com.cydevia.platform.internal.UserLicenseType;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ILoginPolicy;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;

public class LoginManager {

	private static final String AUTOCREATE_CONFIG_ID = "autocreate";

	private ISecurityService securityService;
	private IProjectService   projectService;
	private ITransactionService txService;
	private IRepositoryConfigService configService;
	
	/**
	 * Read once at class load from the JVM system property of the same name; when true, autocreate
	 * only checks the license for the new user instead of registering one.
	 */
	private static boolean disableLicenseAssignmentInAutocreate;
	
	static {
		disableLicenseAssignmentInAutocreate = Boolean.getBoolean("disableLicenseAssignmentInAutocreate");
	}
	
	public void setSecurityService(ISecurityService securityService) {
		this.securityService = securityService;
	}
	
	public void setProjectService(IProjectService projectService) {
		this.projectService = projectService;
	}
	
	public void setTransactionService(ITransactionService txService) {
	    this.txService = txService;
	}
	
	public void setConfigService(IRepositoryConfigService configService) {
	    this.configService = configService;
	}
	
	/**
	 * Runs the login as the system user so lookups and role changes are permitted; the two checked
	 * exceptions callers expect pass through unchanged, and any other exception is wrapped in a
	 * WrapperException.
	 */
	public Subject login(final String userName, final String credentials, final String source) throws AuthenticationFailedException, LoginDeniedException {
		try {
			return (Subject) securityService.doAsSystemUser(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					return loginInternal(userName, credentials, source);
				}
			});
		}
		catch (AuthenticationFailedException e) {
			throw e;
		}
		catch (LoginDeniedException e) {
			throw e;
		}
		catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	private Subject loginInternal(String userName, String credentials, String source) throws Exception {
		// A null, empty or whitespace-only name is refused before any lookup.
		if (userName == null || userName.trim().length() == 0) {
			throw new LoginDeniedException(Localization.getString("login.specifyUsername"));
		}

		IUser user;
		try {
			user = projectService.getUser(userName);
		}
		catch (Exception e) {
			// A lookup failure for a name that is not a valid id becomes the same generic refusal
			// as a bad password; for a valid id the original exception propagates.
			if (!projectService.getDataService().isValidId(userName)) {
				throw new LoginDeniedException(Localization.getString("login.invalidPasswordOrLoginname"));
			}
			throw e;
		}
		Subject ssSubject;
		// An unresolvable user means no stored user exists for this name, so the autocreate path
		// replaces a plain login.
		if (user.isUnresolvable()) {
			validateForAutoCreate(userName);
			ssSubject = doAutocreateInternal(userName, credentials, source);
		}
		else {
			ssSubject = securityService.login(userName, credentials, source);
			// Policy and license are checked only after authentication succeeds, and the new
			// subject is logged out before each refusal so no session remains.
			if (!isLoginAllowedByPolicy(ssSubject)) {
				securityService.logout(ssSubject);
				throw new LoginDeniedException(Localization.getString("login.notAllowed", new String[] { userName }));
			}
			
			String result = checkLoginAllowedByLicense(userName);
			if (result != null) {
				securityService.logout(ssSubject);
				throw new LoginDeniedException(result);
			}
			
		}
		return ssSubject;
	}

	private void validateForAutoCreate(@NotNull String userName) throws LoginDeniedException {
		char invalidCharacter = ',';
		// A comma anywhere in the name blocks autocreate, and the message names that character.
		if (userName.indexOf(invalidCharacter) >= 0) {
			throw new LoginDeniedException(Localization.getString("login.invalidUsernameForAutocreate", new Object[] { Character.valueOf(invalidCharacter) }));
		}

		Collection conflictingIds = getConflictingUserIds(userName, projectService);
		// With the hint property set and exactly one stored id differing only in case, the user is
		// shown that id; two or more conflicts, or the property unset, fall through to the generic
		// refusal below.
		if (Boolean.getBoolean("com.cydevia.showCapitalizationHintOnLogin") && conflictingIds.size() == 1) {
			throw new LoginDeniedException(Localization.getString("login.wrongCapitalization", new String[] { CollectionsUtil.toString(conflictingIds) }));
		}
		if (!conflictingIds.isEmpty()) {
			throw new LoginDeniedException(Localization.getString("login.invalidPasswordOrLoginname"));
		}
		else {
			AutocreateConfig autocreateConfig = getAutocreateConfig();
			// Autocreate must be explicitly enabled; a missing configuration counts as disabled.
			if (autocreateConfig == null || !autocreateConfig.isEnabled()) {
				throw new LoginDeniedException(Localization.getString("login.invalidPasswordOrLoginname"));
			}
		}
	}

	/**
	 * Reads the autocreate configuration from the context of the project group at the root of the
	 * default repository.
	 */
	private AutocreateConfig getAutocreateConfig() {
		ILocation repoRootLoc = Location.getLocationWithRepository("default", "/");
        IProjectGroup group = projectService.getProjectGroupAtLocation(repoRootLoc);
        IContextId contextId = group.getContextId();
		
		return (AutocreateConfig) configService.getReadConfiguration(AUTOCREATE_CONFIG_ID, contextId).getData();
	}
	
    
    /**
     * Grants each requested global role the user lacks and returns only the newly granted ones, so
     * a rollback removes them without touching roles the user already had.
     */
    private Collection addRoles(final String userId, final Collection roleIds) {
    	return (Collection) securityService.doAsSystemUser(new PrivilegedAction() {
			public Object run() {
				Collection originalRoles = securityService.getRolesForUser(userId);
				Collection added = new ArrayList();
				
				Iterator iter = roleIds.iterator();
				while (iter.hasNext()) {
					String roleId = (String) iter.next();
					if (!originalRoles.contains(roleId)) {
						securityService.addGlobalRoleToUser(userId, roleId);
						added.add(roleId);
					}
				}

				return added;
			}
    	});
    }

    /**
     * Removes the given global roles as the system user; callers pass the collection returned by
     * addRoles.
     */
    private void removeRoles(final String userId, final Collection roleIds) {
    	securityService.doAsSystemUser(new PrivilegedAction() {
			public Object run() {
				Iterator iter = roleIds.iterator();
				while (iter.hasNext()) {
					String roleId = (String) iter.next();
					securityService.removeGlobalRoleFromUser(userId, roleId);
				}

				return null;
			}
    	});
    }

    private boolean isLoginAllowedByPolicy(Subject subject) {
    	// The policy is evaluated as the freshly authenticated subject, so canLogin answers for
    	// that user rather than for the system user.
    	return ((Boolean) securityService.doAsUser(subject, new PrivilegedAction() {
            public Object run() {
                ILoginPolicy loginPolicy = (ILoginPolicy) PlatformContext.getPlatform().lookupService(ILoginPolicy.class);
                return loginPolicy.canLogin() ? Boolean.TRUE : Boolean.FALSE;
            }
        }));
    }
    
    private String checkLoginAllowedByLicense(String userName) {
		return LicenseSecurityManager.getLicenseManager().checkLogin(userName);
	}

	/**
	 * All creation steps share one transaction tracked by the fail flag, which turns false only
	 * after the user is saved; any exception or refusal leaves it true, so the finally block
	 * removes the granted roles, logs out a subject if one exists and ends the transaction with
	 * the failure flag.
	 */
	private Subject doAutocreateInternal(String username, String credentials, String source) throws Exception {
    	Logger log = Logger.getLogger(this);
    	Collection roles = getAutocreateConfig().getGlobalRolesToAdd();
    	
    	txService.beginTx();
    	boolean fail = true;
    	Subject ssSubject = null;
    	IUser user = null;
    	Collection addedRoles = Collections.EMPTY_LIST;
    	try {
    		// Roles are granted before authentication, so the policy check below runs with them in
    		// place.
    		addedRoles = addRoles(username, roles);

    		ssSubject = securityService.login(username, credentials, source);
    		if (!isLoginAllowedByPolicy(ssSubject)) {
    			removeRoles(username, addedRoles);
    			securityService.logout(ssSubject);
    			throw new LoginDeniedException(Localization.getString("login.autocreatedUserNotAllowedToLogin"));
    		}
    		
    		if (disableLicenseAssignmentInAutocreate) {
    			String result = checkLoginAllowedByLicense(username);
    			if (result != null) {
    				removeRoles(username, addedRoles);
    				securityService.logout(ssSubject);
    				throw new LoginDeniedException(result);
    			}
    		}
    		else {
    			addConfiguredLicenseToUser(username);
    		}

    		user = projectService.createUser(username);
    		// A new user whose name is null or blank takes its id as name, so id u1 gets name u1.
    		if (user.getName() == null || "".equals(user.getName().trim())) {
    			user.setName(user.getId());
    		}
    		user.save();
    		fail = false;
    	}
    	finally {
    		if (fail) {
    			removeRoles(username, addedRoles);
    			if (ssSubject != null) {
    				securityService.logout(ssSubject);
    			}
    		}
    		txService.endTx(fail);
    	}
    	
    	// LDAP data is merged only after the creation has committed, in a separate transaction;
    	// any error there is logged and the login still returns the subject already obtained.
    	if (!fail) {
    		try {
    			ILDAPUserSynchronization ldapSync = projectService.getLDAPUserSynchronization();
    			if (ldapSync.isEnabled()) {
        			// A second transaction and save happen only when the sync reports that it
        			// changed the user.
        			if (ldapSync.updateUser(user)) {
        				txService.beginTx();
        				fail = true;
        				try {
        					user.save();
        					fail = false;
        				} finally {
        					txService.endTx(fail);
        				}
        			}
    			}
    		}
    		catch (Exception e) {
    			log.error("Failed to update autocreated user with LDAP data", e);
    		}
    	}
    	
    	return ssSubject;
    }

    /**
     * Finds stored users whose id equals userId ignoring case but differs in exact spelling. The
     * search term is lower-cased and escaped before being quoted. For example, userId Admin with
     * stored ids admin and Admin yields [admin], since Admin matches exactly and is skipped.
     */
    public static Collection<String> getConflictingUserIds(String userId, IProjectService projectService) {
		// escape backslashes first so the quoted query term cannot be closed early
		String userIdTerm = userId.toLowerCase().replace("\\", "\\\\").replace("\"", "\\\""); // IGNORE CHECK
		IPObjectList users = projectService.searchUsers("id.1:\"" + userIdTerm + '"', null);
		List<String> conflictingIds = new ArrayList<String>(users.size());
        Iterator<?> iter = users.iterator();
        while (iter.hasNext()) {
			IUser user = (IUser) iter.next();
			String otherUserId = user.getId();
			if (userId.equalsIgnoreCase(otherUserId) && !userId.equals(otherUserId)) {
				conflictingIds.add(otherUserId);
			}
		}
        return conflictingIds;
    }
    
	/**
	 * Registers the user under the license type and concurrency configured in the license manager.
	 * For the three error results, the first switch removes the user from license registration and
	 * the second then throws a user-facing exception with the matching message; any other result
	 * returns normally.
	 */
	public static void addConfiguredLicenseToUser(@NotNull String userId) {
		LicenseSecurityManager manager = LicenseSecurityManager.getLicenseManager();
		UserLicenseType configuredLicenseType = manager.getConfiguredLicenseType();
		LicenseType license = configuredLicenseType.getLicenseType();
		RegistrationResult registrationResult = manager.registerNewUser(userId, license, configuredLicenseType.isConcurrent());
		switch (registrationResult) {
		case ERROR_DIFFERENT_LICENSE:
		case ERROR_NO_FREE_SLOTS:
		case ERROR_ACCESSING_USERS_FILE:
			manager.removeUser(userId);
		default:

		}
		switch (registrationResult) {
		case ERROR_DIFFERENT_LICENSE:
			throw new UserFriendlyRuntimeException(Localization.getString("register.differentLicenseRegistered", new String[] { userId }));
		case ERROR_NO_FREE_SLOTS:
			throw new UserFriendlyRuntimeException(manager.getNoMoreFreeSlotsMessage(license));
		case ERROR_ACCESSING_USERS_FILE:
			throw new UserFriendlyRuntimeException(Localization.getString("register.usersFileError"));
		}
	}
    
}
