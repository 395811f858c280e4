// Stand-in for the host platform's security service: login, the current subject, global and context roles, permission checks.
package com.cydevia.platform.security;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

import javax.security.auth.Subject;
import java.security.PrivilegedActionException;

public interface ISecurityService {

    /** Checks the password and returns the user's subject. */
    Subject login(String userId, String password, String source) throws AuthenticationFailedException;

    void logout(Subject subject);

    /** The user id of the current subject, or null. */
    String getCurrentUser();

    Subject getCurrentSubject();

    Subject getSystemUserSubject();

    String getSubjectUser(Subject subject);

    <T> T doAsSystemUser(PrivilegedAction<T> action);

    /** Exceptions of the action are thrown as they are. */
    <T> T doAsSystemUser(PrivilegedExceptionAction<T> action) throws Exception;

    <T> T doAsUser(Subject subject, PrivilegedAction<T> action);

    /** Throws a SecurityException where the current user lacks the permission (contextId may be null: global). */
    void checkPermission(IPermission permission, IContextId contextId);

    Collection<String> getRolesForUser(String userId);

    void addGlobalRoleToUser(String userId, String role);

    void removeGlobalRoleFromUser(String userId, String role);

    Collection<String> getUsersForGlobalRole(String role);

    Collection<String> getUsersForContextRole(String role, IContextId contextId);

    /** Users holding any role in the context. */
    Collection<String> getUsersWithContextRole(IContextId contextId);

    /** The roles given in the context. */
    Collection<String> getContextRoles(IContextId contextId);

    /** Whether the current user has the permission (checkPermission passes). */
    default boolean hasPermission(IPermission permission, IContextId contextId) {
        try {
            checkPermission(permission, contextId);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** The current user's credentials for the repository: this server's repositories are read without a password, so the password is empty. */
    default IUserCredentials getCurrentUserCredentials(String repositoryName) {
        final String user = getCurrentUser();
        return new IUserCredentials() {
            @Override
            public String getLoginId() {
                return user;
            }

            @Override
            public String getPassword() {
                return "";
            }
        };
    }

    /** Logs in the user a login token was issued for. */
    Subject loginWithToken(String token, String source) throws AuthenticationFailedException;

    /** The named permission, as hasPermission checks it. */
    Permission constructPermission(String name);

    /** Whether the user has the permission (contextId may be null: global). */
    boolean hasPermission(String userId, IPermission permission, IContextId contextId);

    /** The roles the user has in the context itself. */
    Collection<String> getContextRolesForUser(String userId, IContextId contextId);

    /** The global roles any user has. */
    Collection<String> getGlobalRoles();

    /** Runs the action as the subject's user; its exception comes wrapped in a PrivilegedActionException. */
    <T> T doAsUser(Subject subject, PrivilegedExceptionAction<T> action) throws PrivilegedActionException;

    /** The user's global roles and those in the context. */
    Collection<String> getRolesForUser(String userId, IContextId contextId);

    /** Whether the roles grant the permission in the context: the admin role grants all, as for users. */
    default boolean hasPermission(java.util.Set<String> roles, IPermission permission, IContextId contextId) {
        return roles.contains("admin");
    }

    /** Whether an add-on (e.g. "Variants") is licensed; no licence is installed, so none is. */
    default boolean hasAddonLicense(String addon) {
        return false;
    }

    /** Logs in the user whose credentials the user account vault keeps under the key (<alm.data>/user-account-vault.properties: "key.user", "key.password"). */
    Subject loginUserFromVault(String vaultKey, String source) throws AuthenticationFailedException;

    /** Checks the user's password (as logging in from the source does) without keeping a session. */
    default void authenticate(String userId, String password, String source) throws AuthenticationFailedException {
        logout(login(userId, password, source));
    }

    void addContextRoleToUser(String userId, String role, IContextId contextId);

    void removeContextRoleFromUser(String userId, String role, IContextId contextId);

    /** Defines a role of the context (it then shows among the context's roles before anyone has it). */
    void createContextRole(String role, IContextId contextId);

    /** Defines a global role. */
    void createGlobalRole(String role);

    /** Drops the context role's definition and takes it from every user in the context. */
    void removeContextRole(String role, IContextId contextId);

    /** Drops the global role's definition and takes it from every user. */
    void removeGlobalRole(String role);

    /** The hat (a user interface preset) a user with the context role gets by default, or null. */
    String getDefaultHatForContextRole(IContextId contextId, String role);

    /** The hat a user with the global role gets by default, or null. */
    String getDefaultHatForGlobalRole(String role);

    void setDefaultHatForContextRole(IContextId contextId, String role, String hatId);

    void setDefaultHatForGlobalRole(String role, String hatId);

    /** Creates a user account with the password; throws IllegalArgumentException where the account exists. */
    void createUser(String userId, String password);

    /** Removes the user's account and roles. */
    void removeUser(String userId);

    void changePassword(String userId, String newPassword);

    /** Brings the security back end in line with the users and contexts and reports what was done. */
    SecuritySynchronizationReport synchronizeBackendSecurity(java.util.Collection<String> users, java.util.Collection<IContextId> contexts);

    /** What the user management allows (e.g. whose password may be changed here). */
    IUserManagementPolicy getUserManagementPolicy();
}
