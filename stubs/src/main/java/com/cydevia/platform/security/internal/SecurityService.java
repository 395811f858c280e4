// Stand-in for the host platform's security service. Passwords: <alm.data>/users.properties, lines "userId=password" (or "userId={SHA-256}hex"). Roles: <alm.data>/roles.properties, "userId=role1,role2" for global roles and "userId@contextId=role1,..." for roles in a context. The current subject is kept per thread.
package com.cydevia.platform.security.internal;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import com.cydevia.platform.security.IPermission;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import com.cydevia.platform.security.auth.TokenLoginManager;
import java.security.PrivilegedActionException;

public class SecurityService implements ISecurityService {

    /** The user the system acts as. */
    public static final String SYSTEM_USER = "system";

    /** The global role that may do administrative actions. */
    public static final String ADMIN_ROLE = "admin";

    private static final String SHA_PREFIX = "{SHA-256}";

    private final ThreadLocal<Deque<Subject>> subjects = ThreadLocal.withInitial(ArrayDeque::new);
    private final Subject systemSubject = createSubject(SYSTEM_USER);

    private static File dataFile(String name) {
        return new File(System.getProperty("alm.data", "data"), name);
    }

    private static Properties load(String name) {
        Properties p = new Properties();
        File f = dataFile(name);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + f, e);
            }
        }
        return p;
    }

    private static void store(String name, Properties p) {
        File f = dataFile(name);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "userId=roles (global) and userId@contextId=roles (in a context)");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + f, e);
        }
    }

    /** Whether the users file holds a password for the user. */
    public boolean hasPassword(String userId) {
        return load("users.properties").getProperty(userId) != null;
    }

    /** A subject for the user, as a successful login gives it. */
    public Subject createSubject(final String userId) {
        Subject s = new Subject();
        s.getPrincipals().add(new UserPrincipal(userId));
        return s;
    }

    @Override
    public Subject login(String userId, String password, String source) throws AuthenticationFailedException {
        String stored = userId == null ? null : load("users.properties").getProperty(userId);
        if (stored == null || password == null || !matches(stored, password)) {
            throw new AuthenticationFailedException(Localization.getString("login.invalidPasswordOrLoginname"));
        }
        return createSubject(userId);
    }

    private static boolean matches(String stored, String password) {
        if (stored.startsWith(SHA_PREFIX)) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.UTF_8),
                        stored.substring(SHA_PREFIX.length()).toLowerCase().getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void logout(Subject subject) {
        subjects.get().remove(subject);
    }

    @Override
    public String getCurrentUser() {
        Subject s = getCurrentSubject();
        return s == null ? null : getSubjectUser(s);
    }

    @Override
    public Subject getCurrentSubject() {
        return subjects.get().peek();
    }

    @Override
    public Subject getSystemUserSubject() {
        return systemSubject;
    }

    @Override
    public String getSubjectUser(Subject subject) {
        for (Principal p : subject.getPrincipals()) {
            if (p instanceof UserPrincipal) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public <T> T doAsSystemUser(PrivilegedAction<T> action) {
        return doAsUser(systemSubject, action);
    }

    @Override
    public <T> T doAsSystemUser(PrivilegedExceptionAction<T> action) throws Exception {
        subjects.get().push(systemSubject);
        try {
            return action.run();
        } finally {
            subjects.get().pop();
        }
    }

    @Override
    public <T> T doAsUser(Subject subject, PrivilegedAction<T> action) {
        subjects.get().push(subject);
        try {
            return action.run();
        } finally {
            subjects.get().pop();
        }
    }

    @Override
    public void checkPermission(IPermission permission, IContextId contextId) {
        String user = getCurrentUser();
        if (SYSTEM_USER.equals(user)) {
            return;
        }
        if (user == null || !getRolesForUser(user).contains(ADMIN_ROLE)) {
            throw new SecurityException("Permission denied: " + (permission instanceof java.security.Permission ? ((java.security.Permission) permission).getName() : permission) + " (user " + user + ")");
        }
    }

    private static List<String> split(String roles) {
        List<String> result = new ArrayList<>();
        if (roles != null) {
            for (String r : roles.split(",")) {
                if (!r.trim().isEmpty()) {
                    result.add(r.trim());
                }
            }
        }
        return result;
    }

    @Override
    public synchronized Collection<String> getRolesForUser(String userId) {
        return new LinkedHashSet<>(split(load("roles.properties").getProperty(userId)));
    }

    @Override
    public synchronized void addGlobalRoleToUser(String userId, String role) {
        Properties p = load("roles.properties");
        Set<String> roles = new LinkedHashSet<>(split(p.getProperty(userId)));
        if (roles.add(role)) {
            p.setProperty(userId, String.join(",", roles));
            store("roles.properties", p);
        }
    }

    @Override
    public synchronized void removeGlobalRoleFromUser(String userId, String role) {
        Properties p = load("roles.properties");
        Set<String> roles = new LinkedHashSet<>(split(p.getProperty(userId)));
        if (roles.remove(role)) {
            if (roles.isEmpty()) {
                p.remove(userId);
            } else {
                p.setProperty(userId, String.join(",", roles));
            }
            store("roles.properties", p);
        }
    }

    @Override
    public Collection<String> getUsersForGlobalRole(String role) {
        Set<String> result = new TreeSet<>();
        Properties p = load("roles.properties");
        for (String key : p.stringPropertyNames()) {
            if (key.indexOf('@') < 0 && split(p.getProperty(key)).contains(role)) {
                result.add(key);
            }
        }
        return result;
    }

    @Override
    public Collection<String> getUsersForContextRole(String role, IContextId contextId) {
        Set<String> result = new TreeSet<>();
        Properties p = load("roles.properties");
        String suffix = "@" + contextId.toNormalizedString();
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(suffix) && split(p.getProperty(key)).contains(role)) {
                result.add(key.substring(0, key.length() - suffix.length()));
            }
        }
        return result;
    }

    @Override
    public Collection<String> getUsersWithContextRole(IContextId contextId) {
        Set<String> result = new TreeSet<>();
        Properties p = load("roles.properties");
        String suffix = "@" + contextId.toNormalizedString();
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(suffix) && !split(p.getProperty(key)).isEmpty()) {
                result.add(key.substring(0, key.length() - suffix.length()));
            }
        }
        return result;
    }

    @Override
    public Collection<String> getContextRoles(IContextId contextId) {
        Set<String> result = new TreeSet<>();
        Properties p = load("roles.properties");
        String suffix = "@" + contextId.toNormalizedString();
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(suffix)) {
                result.addAll(split(p.getProperty(key)));
            }
        }
        return result;
    }

    /** The principal naming a user. */
    public static final class UserPrincipal implements Principal {
        private final String name;

        public UserPrincipal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UserPrincipal && name.equals(((UserPrincipal) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Tokens are those of the token login (<alm.data>/tokens.properties). */
    @Override
    public Subject loginWithToken(String token, String source) throws AuthenticationFailedException {
        return new TokenLoginManager().login(token, source);
    }

    @Override
    public com.cydevia.platform.security.Permission constructPermission(String name) {
        return new com.cydevia.platform.security.Permission(name);
    }

    /** As checkPermission does for the current user: the system user and administrators have every permission. */
    @Override
    public boolean hasPermission(String userId, IPermission permission, IContextId contextId) {
        return SYSTEM_USER.equals(userId) || (userId != null && getRolesForUser(userId).contains(ADMIN_ROLE));
    }

    @Override
    public Collection<String> getContextRolesForUser(String userId, IContextId contextId) {
        return new LinkedHashSet<>(split(load("roles.properties").getProperty(userId + "@" + contextId.toNormalizedString())));
    }

    @Override
    public Collection<String> getGlobalRoles() {
        Set<String> result = new TreeSet<>();
        Properties p = load("roles.properties");
        for (String key : p.stringPropertyNames()) {
            if (key.indexOf('@') < 0) {
                result.addAll(split(p.getProperty(key)));
            }
        }
        return result;
    }

    @Override
    public <T> T doAsUser(Subject subject, PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
        subjects.get().push(subject);
        try {
            return action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        } finally {
            subjects.get().pop();
        }
    }

    @Override
    public Collection<String> getRolesForUser(String userId, IContextId contextId) {
        Set<String> roles = new LinkedHashSet<>(getRolesForUser(userId));
        if (contextId != null) {
            roles.addAll(getContextRolesForUser(userId, contextId));
        }
        return roles;
    }

    @Override
    public Subject loginUserFromVault(String vaultKey, String source) throws AuthenticationFailedException {
        Properties vault = load("user-account-vault.properties");
        String userId = vaultKey == null ? null : vault.getProperty(vaultKey + ".user");
        if (userId == null) {
            throw new AuthenticationFailedException("No user account in the vault under the key " + vaultKey);
        }
        return login(userId, vault.getProperty(vaultKey + ".password"), source);
    }

    private synchronized void changeRoles(String key, String role, boolean add) {
        Properties p = load("roles.properties");
        Set<String> roles = new LinkedHashSet<>(split(p.getProperty(key)));
        if (add ? roles.add(role) : roles.remove(role)) {
            if (roles.isEmpty()) {
                p.remove(key);
            } else {
                p.setProperty(key, String.join(",", roles));
            }
            store("roles.properties", p);
        }
    }

    @Override
    public void addContextRoleToUser(String userId, String role, IContextId contextId) {
        changeRoles(userId + "@" + contextId.toNormalizedString(), role, true);
    }

    @Override
    public void removeContextRoleFromUser(String userId, String role, IContextId contextId) {
        changeRoles(userId + "@" + contextId.toNormalizedString(), role, false);
    }

    /** The defined roles are kept in defined-roles.properties: key "global" or the context id, value the roles. */
    private synchronized void changeDefinedRoles(String key, String role, boolean add) {
        Properties p = load("defined-roles.properties");
        Set<String> roles = new LinkedHashSet<>(split(p.getProperty(key)));
        if (add ? roles.add(role) : roles.remove(role)) {
            p.setProperty(key, String.join(",", roles));
            store("defined-roles.properties", p);
        }
    }

    @Override
    public void createContextRole(String role, IContextId contextId) {
        changeDefinedRoles(contextId.toNormalizedString(), role, true);
    }

    @Override
    public void createGlobalRole(String role) {
        changeDefinedRoles("global", role, true);
    }

    @Override
    public synchronized void removeContextRole(String role, IContextId contextId) {
        changeDefinedRoles(contextId.toNormalizedString(), role, false);
        for (String user : getUsersForContextRole(role, contextId)) {
            removeContextRoleFromUser(user, role, contextId);
        }
    }

    @Override
    public synchronized void removeGlobalRole(String role) {
        changeDefinedRoles("global", role, false);
        for (String user : getUsersForGlobalRole(role)) {
            removeGlobalRoleFromUser(user, role);
        }
    }

    /** The default hats are kept in role-hats.properties: key role (global) or role@contextId, value the hat id. */
    private synchronized void setHat(String key, String hatId) {
        Properties p = load("role-hats.properties");
        if (hatId == null || hatId.isEmpty()) {
            p.remove(key);
        } else {
            p.setProperty(key, hatId);
        }
        store("role-hats.properties", p);
    }

    @Override
    public String getDefaultHatForContextRole(IContextId contextId, String role) {
        return load("role-hats.properties").getProperty(role + "@" + contextId.toNormalizedString());
    }

    @Override
    public String getDefaultHatForGlobalRole(String role) {
        return load("role-hats.properties").getProperty(role);
    }

    @Override
    public void setDefaultHatForContextRole(IContextId contextId, String role, String hatId) {
        setHat(role + "@" + contextId.toNormalizedString(), hatId);
    }

    @Override
    public void setDefaultHatForGlobalRole(String role, String hatId) {
        setHat(role, hatId);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(SHA_PREFIX);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void createUser(String userId, String password) {
        Properties p = load("users.properties");
        if (p.getProperty(userId) != null) {
            throw new IllegalArgumentException("The user " + userId + " exists already");
        }
        p.setProperty(userId, hash(password));
        store("users.properties", p);
    }

    @Override
    public synchronized void removeUser(String userId) {
        Properties p = load("users.properties");
        if (p.remove(userId) != null) {
            store("users.properties", p);
        }
        Properties roles = load("roles.properties");
        boolean changed = roles.remove(userId) != null;
        for (String key : roles.stringPropertyNames()) {
            if (key.startsWith(userId + "@")) {
                roles.remove(key);
                changed = true;
            }
        }
        if (changed) {
            store("roles.properties", roles);
        }
    }

    @Override
    public synchronized void changePassword(String userId, String newPassword) {
        Properties p = load("users.properties");
        if (p.getProperty(userId) == null) {
            throw new IllegalArgumentException("No account of the user " + userId);
        }
        p.setProperty(userId, hash(newPassword));
        store("users.properties", p);
    }

    /** Roles and accounts live in the data folder's files, which need no synchronizing: reports each user's and context's roles. */
    @Override
    public com.cydevia.platform.security.SecuritySynchronizationReport synchronizeBackendSecurity(Collection<String> users,
            Collection<IContextId> contexts) {
        com.cydevia.platform.security.SecuritySynchronizationReport report = new com.cydevia.platform.security.SecuritySynchronizationReport();
        for (String user : users) {
            report.add(user + ": " + String.join(",", getRolesForUser(user)));
        }
        for (IContextId context : contexts) {
            report.add(context.toNormalizedString() + ": " + String.join(",", getContextRoles(context)));
        }
        return report;
    }

    /** Only the passwords kept in the users file can be changed here. */
    @Override
    public com.cydevia.platform.security.IUserManagementPolicy getUserManagementPolicy() {
        return this::hasPassword;
    }

    private final java.util.Map<String, List<com.cydevia.platform.persistence.spi.IDynamicRolesProvider>> dynamicRolesProviders =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Stand-in only: the provider gives users roles on objects of the prototype (e.g. "author" on a work item). */
    public void registerDynamicRolesProvider(String prototypeName, com.cydevia.platform.persistence.spi.IDynamicRolesProvider provider) {
        dynamicRolesProviders.computeIfAbsent(prototypeName, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(provider);
    }

    /** The roles the user holds on the object: his global roles, those in the object's context and the dynamic roles its prototype's providers give. */
    public Collection<String> getRolesForUserOnObject(String userId, com.cydevia.platform.persistence.model.IPObject object) {
        Set<String> roles = new LinkedHashSet<>(getRolesForUser(userId, object.getContextId()));
        for (com.cydevia.platform.persistence.spi.IDynamicRolesProvider provider
                : dynamicRolesProviders.getOrDefault(object.getPrototype().getName(), java.util.Collections.emptyList())) {
            provider.fillDynamicRoles(roles, userId, object);
        }
        return roles;
    }
}
