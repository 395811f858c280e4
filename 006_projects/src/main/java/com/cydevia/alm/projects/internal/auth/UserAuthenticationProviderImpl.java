/*
 * Decides at login whether a user may sign in, and creates users that do not exist yet.
 * checkAndAutocreateUser looks the user up first. An existing user must pass the login policy and
 * the license check. An unknown user is validated and then created by doAutocreateInternal inside
 * a transaction, which grants the configured global roles and a license and takes the roles back
 * on failure. After a successful creation, the user is refreshed from LDAP in a second
 * transaction. ldapAuthenticate separately checks credentials against LDAP for web-service and
 * e-signature contexts.
 */
package com.cydevia.alm.projects.internal.auth;

import com.cydevia.alm.projects.AutocreateConfig;
import com.cydevia.alm.projects.ILDAPUserSynchronization;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.LoginManager;
import com.cydevia.alm.projects.internal.ldap.ILDAPClient;
import com.cydevia.alm.projects.internal.ldap.LDAPBase;
import com.cydevia.alm.projects.ldap.LDAPConfig;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.config.ConfigurationException;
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
import com.cydevia.platform.internal.security.WithAuthenticationContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ILoginPolicy;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.auth.UserAuthenticationProvider;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.naming.NamingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserAuthenticationProviderImpl implements UserAuthenticationProvider {

    private static final String AUTOCREATE_CONFIG_ID = "autocreate";

    /**
     * Read once when the class loads. When true, autocreation only checks that the license manager
     * already allows the login and does not register a license.
     */
    private static boolean disableLicenseAssignmentInAutocreate = Boolean.getBoolean("disableLicenseAssignmentInAutocreate");

    /**
     * Each service getter looks its service up from the platform on every call. Because they are
     * protected, subclasses can override them to supply other instances.
     */
    @NotNull
    protected ITransactionService getTxService() {
        return (ITransactionService) PlatformContext.getPlatform().lookupService(ITransactionService.class);
    }

    @NotNull
    protected IProjectService getProjectService() {
        return (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
    }

    @NotNull
    protected IRepositoryConfigService getConfigService() {
        return (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
    }

    @NotNull
    protected ILDAPClient getLDAPClient() {
        return (ILDAPClient) PlatformContext.getPlatform().lookupService(ILDAPClient.class);
    }

    @NotNull
    protected ISecurityService getSecurityService() {
        return (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    }

    @NotNull
    protected ILoginPolicy getLoginPolicy() {
        return (ILoginPolicy) PlatformContext.getPlatform().lookupService(ILoginPolicy.class);
    }

    @Override
    public void checkAndAutocreateUser(@NotNull final String username) throws AuthenticationFailedException {
        IUser user;
        final IProjectService projectService = getProjectService();
        try {
            user = projectService.getUser(username);
        } catch (Exception e) {
            // When the lookup fails and the data service rejects the name as an id, the user gets
            // the same wrong-login-or-password message as for bad credentials. Any other failure
            // is rethrown unchanged.
            if (!projectService.getDataService().isValidId(username)) {
                throw new AuthenticationFailedException(Localization.getString("login.invalidPasswordOrLoginname"));
            }
            throw e;
        }

        if (user.isUnresolvable()) {
            // Validation runs first, so a rejected name or a disabled autocreate stops the login
            // before any role or license is touched.
            validateForAutoCreate(username);
            doAutocreateInternal(username);
        } else {
            if (!isLoginAllowedByPolicy(username)) {
                throw new AuthenticationFailedException(Localization.getString("login.notAllowed", new String[]{username}));
            }
            final String result = checkLoginAllowedByLicense(username);
            // A non-null result is the license manager's refusal text and becomes the failure
            // message.
            if (result != null) {
                throw new AuthenticationFailedException(result);
            }
        }
    }

    private boolean isLoginAllowedByPolicy(@NotNull final String username) {
        return getLoginPolicy().canLogin(username);
    }

    protected String checkLoginAllowedByLicense(@NotNull final String userName) {
        return LicenseSecurityManager.getLicenseManager().checkLogin(userName);
    }

    private void validateForAutoCreate(@NotNull final String userName) throws AuthenticationFailedException {
        final char invalidCharacter = ',';
        if (userName.indexOf(invalidCharacter) >= 0) {
            throw new AuthenticationFailedException(Localization.getString("login.invalidUsernameForAutocreate",
                    new Object[]{Character.valueOf(invalidCharacter)}));
        }
        // With the capitalization hint enabled and exactly one conflicting id, the message names
        // that id. With the hint off, or with two or more conflicts, the generic
        // wrong-login-or-password message is used.
        Collection conflictingIds = LoginManager.getConflictingUserIds(userName, getProjectService());
        if (Boolean.getBoolean("com.cydevia.showCapitalizationHintOnLogin") && conflictingIds.size() == 1) {
            throw new AuthenticationFailedException(Localization.getString("login.wrongCapitalization",
                    new String[]{CollectionsUtil.toString(conflictingIds)}));
        }
        if (!conflictingIds.isEmpty()) {
            throw new AuthenticationFailedException(Localization.getString("login.invalidPasswordOrLoginname"));
        }

        final AutocreateConfig autocreateConfig = getAutocreateConfig();
        // A missing autocreate configuration counts as disabled, and the user is reported as not
        // found.
        if (autocreateConfig == null || !autocreateConfig.isEnabled()) {
            throw new AuthenticationFailedException(Localization.getString("login.userNotFound"));
        }

    }

    @Nullable
    private AutocreateConfig getAutocreateConfig() {
        // Autocreate settings are read in the context of the project group at the root of the
        // "default" repository.
        ILocation repoRootLoc = Location.getLocationWithRepository("default", "/");
        IProjectGroup group = getProjectService().getProjectGroupAtLocation(repoRootLoc);
        IContextId contextId = group.getContextId();

        return (AutocreateConfig) getConfigService().getReadConfiguration(AUTOCREATE_CONFIG_ID, contextId).getData();
    }

    private void doAutocreateInternal(@NotNull final String username) throws AuthenticationFailedException {
        final Logger log = Logger.getLogger(this);
        AutocreateConfig autocreateConfig = getAutocreateConfig();
        // The configuration is read again here. A null configuration grants no roles.
        Collection roles = autocreateConfig == null ? Collections.emptyList() : autocreateConfig.getGlobalRolesToAdd();

        getTxService().beginTx();
        boolean fail = true;
        IUser user = null;
        // Starts empty, so the finally block has nothing to remove if addRoles itself throws.
        Collection addedRoles = Collections.EMPTY_LIST;
        try {
            // Only roles the user did not already hold are recorded, so a later removal leaves
            // pre-existing roles in place. Example: configured roles [user, reviewer] for someone
            // who already holds user record only reviewer.
            addedRoles = addRoles(username, roles);
            if (isLoginAllowedByPolicy(username)) {
                if (disableLicenseAssignmentInAutocreate) {
                    final String result = checkLoginAllowedByLicense(username);
                    if (result != null) {
                        removeRoles(username, addedRoles);
                        throw new AuthenticationFailedException(result);
                    }
                } else {
                    addConfiguredLicenseToUser(username);
                }
            } else {
                removeRoles(username, addedRoles);
                throw new AuthenticationFailedException(Localization.getString("login.autocreatedUserNotAllowedToLogin"));
            }

            user = getProjectService().createUser(username);
            if (user.getName() == null || "".equals(user.getName().trim())) {
                user.setName(user.getId());
            }
            user.save();
            // fail is cleared only after the save succeeds. Any exception before this point leaves
            // it true, so the finally block removes the added roles and ends the transaction as
            // failed.
            fail = false;
        } finally {
            if (fail) {
                removeRoles(username, addedRoles);
            }
            try {
                // An exception from ending the transaction is wrapped in an unchecked exception.
                getTxService().endTx(fail);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        if (!fail) {
            // The LDAP refresh runs after the creating transaction has ended, so an LDAP problem
            // cannot undo the new user.
            doLDAPUpdate(log, user);
        }

    }

    /**
     * Errors here are only logged, so the login does not fail. The user is saved again in its own
     * transaction only when synchronization is enabled and updateUser returns true.
     */
    private void doLDAPUpdate(@NotNull final Logger log, @NotNull final IUser user) {
        try {
            final ILDAPUserSynchronization ldapSync = getProjectService().getLDAPUserSynchronization();
            if (ldapSync.isEnabled() && ldapSync.updateUser(user)) {
                getTxService().beginTx();
                boolean fail = true;
                try {
                    user.save();
                    fail = false;
                } finally {
                    getTxService().endTx(fail);
                }
            }
        } catch (Exception e) {
            log.error("Failed to update autocreated user with LDAP data", e);
        }
    }

    /**
     * Returns only the newly granted roles, in the order of roleIds, which lets the caller undo
     * exactly what it added.
     */
    private Collection addRoles(@NotNull final String userId, @NotNull final Collection roleIds) {
        Collection originalRoles = getSecurityService().getRolesForUser(userId);
        Collection added = new ArrayList();
        Iterator iter = roleIds.iterator();
        while (iter.hasNext()) {
            String roleId = (String) iter.next();
            if (!originalRoles.contains(roleId)) {
                getSecurityService().addGlobalRoleToUser(userId, roleId);
                added.add(roleId);
            }
        }
        return added;
    }

    /**
     * Removes each listed global role without first checking whether the user still holds it.
     */
    private void removeRoles(@NotNull final String userId, @NotNull final Collection roleIds) {
        Iterator iter = roleIds.iterator();
        while (iter.hasNext()) {
            String roleId = (String) iter.next();
            getSecurityService().removeGlobalRoleFromUser(userId, roleId);
        }
    }

    /**
     * Registers the user under the configured license type and concurrency mode. On a
     * different-license, no-free-slots or users-file error, the user is first removed from the
     * license manager and then the matching user-friendly exception is thrown. In
     * doAutocreateInternal, that exception leads to role removal and a failed transaction. Any
     * other result returns normally.
     */
    protected void addConfiguredLicenseToUser(@NotNull final String userId) {
        final LicenseSecurityManager manager = LicenseSecurityManager.getLicenseManager();
        final UserLicenseType configuredLicenseType = manager.getConfiguredLicenseType();
        final LicenseType license = configuredLicenseType.getLicenseType();
        final RegistrationResult registrationResult = manager.registerNewUser(userId, license, configuredLicenseType.isConcurrent());
        switch (registrationResult) {
            case ERROR_DIFFERENT_LICENSE:
            case ERROR_NO_FREE_SLOTS:
            case ERROR_ACCESSING_USERS_FILE:
                manager.removeUser(userId);
                break;
            default:
                break;
        }
        switch (registrationResult) {
            case ERROR_DIFFERENT_LICENSE:
                throw new UserFriendlyRuntimeException(Localization.getString("register.differentLicenseRegistered",
                        new String[]{userId}));
            case ERROR_NO_FREE_SLOTS:
                throw new UserFriendlyRuntimeException(manager.getNoMoreFreeSlotsMessage(license));
            case ERROR_ACCESSING_USERS_FILE:
                throw new UserFriendlyRuntimeException(Localization.getString("register.usersFileError"));
            default:
                break;
        }
    }

    @Override
    public void ldapAuthenticate(@NotNull final String username, @Nullable final String password, @NotNull final String source)
            throws AuthenticationFailedException {
        final LDAPConfig ldapConfig = LDAPConfig.getInstance(getConfigService());
        // LDAP is allowed only in a web-services context with LDAP enabled for web services, or in
        // an e-signatures context with LDAP enabled for e-signatures. Any other context fails with
        // a not-allowed message.
        if ((WithAuthenticationContext.Context.webservices.isIn() && ldapConfig.isAllowedForWebservices()) || (WithAuthenticationContext.Context.eSignatures.isIn() && ldapConfig.isAllowedForESignatures())) {
            // A fresh LDAPBase is wired with the config service and LDAP client on every call.
            final LDAPBase ldapBase = new LDAPBase();
            ldapBase.setConfigService(getConfigService());
            ldapBase.setLdapClient(getLDAPClient());

            try {
                ldapBase.authenticate(username, password);
            } catch (final NamingException | ConfigurationException e) {
                // Null characters in the LDAP error text are replaced with spaces before the text
                // goes into the failure message, and the original exception is kept as the cause.
                final String message = e.getMessage().replace('\0', ' ');
                final AuthenticationFailedException exception = new AuthenticationFailedException("Authentication failed: " + message);
                exception.initCause(e);
                throw exception;
            }
        } else {
            throw new AuthenticationFailedException(Localization.getString("administration.userManagement.authenticationMethodNotAllowed"));
        }
    }

}
