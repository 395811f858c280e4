/*
 * Imports and refreshes user accounts from an LDAP directory into the project service.
 * synchronizeUsers validates the settings with checkConfig and gathers candidate DNs either from a
 * configured group, filtered by base DN and search filter, or from a wildcard search. For each
 * entry it validates the id, creates missing users or updates existing ones through the attribute
 * mappings, and finally lists local users whose ids were not recorded. Results and problems go
 * into an LDAPUserSynchronizationReport rather than being thrown, and each create or save runs in
 * its own transaction.
 */
package com.cydevia.alm.projects.internal.ldap;

import com.cydevia.alm.projects.ILDAPUserSynchronization;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.LoginManager;
import com.cydevia.alm.projects.ldap.LDAPConfig;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.config.ConfigurationException;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LDAPUserSynchronization extends LDAPBase implements ILDAPUserSynchronization {

    private static final Logger log = Logger.getLogger(LDAPUserSynchronization.class);

    protected IProjectService projectService;
    private ISecurityService securityService;
    private ITransactionService txService;
    /**
     * Maximum accepted length of an LDAP user id, 100 characters unless set; longer ids are
     * reported and skipped.
     */
    private int userIdLengthLimit = 100;

    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
        // The security service is derived here, so it exists only after the project service is
        // set; addDefaultRoles depends on it.
        this.securityService = projectService.getDataService().getSecurityService();
    }

    public void setTransactionService(ITransactionService txService) {
        this.txService = txService;
    }

    public void setUserIdLengthLimit(int userIdLengthLimit) {
        this.userIdLengthLimit = userIdLengthLimit;
    }

    public boolean isEnabled() {
        return getConfig().isEnabled();
    }

    /**
     * Checks the current configuration against minimum requirements.
     *
     * @return the current config object.
     */
    private LDAPConfig checkConfig() {
        // Rules are checked in order and the first failure wins: a disabled setup raises
        // IllegalStateException, while a missing host, base DN, user id attribute, or a group DN
        // without member attribute raises ConfigurationException.
        LDAPConfig config = getConfig();

        if (!config.isEnabled()) {
            throw new IllegalStateException(Localization.getString("dialog.error.ldap.notEnabled"));
        } else if (config.getLDAPHost() == null) {
            throw new ConfigurationException(Localization.getString("dialog.error.ldap.hostIsNotSet"));
        } else if (config.getBaseDN() == null) {
            throw new ConfigurationException(Localization.getString("dialog.error.ldap.baseDNIsNotSet"));
        } else if (config.getUserIdAttribute() == null) {
            throw new ConfigurationException(Localization.getString("dialog.error.ldap.userIDIsNotSet"));
        } else if (config.getGroupDN() != null && config.getGroupMemberAttribute() == null) {
            throw new ConfigurationException(Localization.getString("dialog.error.ldap.groupMemberMustBeSet"));
        }
        return config;
    }

    /**
     * Refreshes one user's fields from LDAP and returns whether anything changed; the context is
     * closed before mapping because only the attributes are needed.
     */
    public boolean updateUser(IUser user) throws Exception {
        LDAPConfig config = checkConfig();
        DirContext ctx = ldapClient.createContext(config.getBindDN(), config.getBindPassword(), config.getLDAPHost());
        Attributes attrs;
        try {
            String userDN = getUserDN(ctx, user.getId(), config);
            attrs = ldapClient.getAttributes(ctx, userDN, null);
        } finally {
            ldapClient.closeContext(ctx);
        }
        // Unlike the synchronization path, this overload neither opens a transaction nor saves, so
        // the caller must save the user.
        return updateUser(attrs, user, config);
    }

    /**
     * create and update choose the actions for unknown and known users; a report is returned even
     * on failure, because every Throwable below is caught and recorded.
     */
    public ILDAPUserSynchronizationReport synchronizeUsers(boolean create, boolean update) {
        LDAPConfig config = checkConfig();

        LDAPUserSynchronizationReport report = new LDAPUserSynchronizationReport();

        // Stays null until the connection succeeds, so the finally block closes only a context
        // that was opened.
        DirContext ctx = null;
        try {
            ctx = ldapClient.createContext(config.getBindDN(), config.getBindPassword(), config.getLDAPHost());
            Collection<String> dns;

            if (config.getGroupDN() != null) {
                // take the users from the LDAP group members
                Collection<String> memberDNs = ldapClient.getGroupMembers(ctx, config.getGroupDN(), config.getGroupMemberAttribute());
                dns = new ArrayList<String>();
                String filter = config.getSearchFilter();
                for (String dn : memberDNs) {
                    // In group mode the base DN is checked here by comparing strings; with subtree
                    // search off, only direct children of the base DN are kept.
                    if (!isParentDN(dn, config.getBaseDN(), !config.getSearchSubtree())) {
                        continue;
                    }
                    // The search filter is applied to each member through the client instead of in
                    // one query.
                    if (filter == null || ldapClient.matches(ctx, dn, filter)) {
                        dns.add(dn);
                    }
                }
                report.addMessage(Localization.getString("dialog.ldapSynchronization.usersFound", new String[] { ((Integer) dns.size()).toString() }),
                        0);
            } else {
                // got all accounts
                dns = ldapClient.search(ctx, config.getBaseDN(), createFilter(null, config), config.getSearchSubtree());
                report.addMessage(Localization.getString("dialog.ldapSynchronization.usersFound", new String[] { ((Integer) dns.size()).toString() }),
                        0);

                int searchSizeLimit = config.getSearchSizeLimit();
                // The size limit applies only in search mode; with a limit of 500 and 501 hits,
                // one message is added and the method returns without touching any user or running
                // the not-in-LDAP pass.
                if (dns.size() > searchSizeLimit) {
                    report.addMessage(Localization.getString("dialog.ldapSynchronization.tooManyUsers", new String[] { ((Integer) searchSizeLimit).toString() }), 2);
                    return report;
                }
            }

            log.info("synchronizing " + dns.size() + " LDAP users");
            for (String dn: dns) {
                // Attributes are read one DN at a time through the same service-account context.
                Attributes attrs = ldapClient.getAttributes(ctx, dn, null);
                String userId = ldapClient.getSimpleAttributeValue(config.getUserIdAttribute(), attrs);

                if (userId == null || userId.trim().length() == 0) {
                    report.addMessage(Localization.getString("dialog.ldapSynchronization.emptyDN", new String[] { dn, config.getUserIdAttribute() }), 1);
                    continue;
                }

                // With the default limit of 100, a 101-character id is reported and skipped.
                if (userId.length() > userIdLengthLimit) {
                    report.addMessage(Localization.getString("dialog.ldapSynchronization.attributeTooLong", new String[] {config.getUserIdAttribute(), ((Integer) userId.length()).toString(), dn, ((Integer) userIdLengthLimit).toString()}), 2);
                    continue;
                }

                if (!isValidId(userId)) {
                    String uidAttrName = config.getUserIdAttribute();
                    report.addMessage(Localization.getString("dialog.ldapSynchronization.illegalChars", new String[] {dn, uidAttrName, userId}), 2);
                    continue;
                }

                // Only ids that passed all three checks are recorded, so local users whose ids
                // were skipped above will appear among the users not in LDAP.
                report.addLDAPUserId(userId);

                try {
                    IUser user = projectService.getUser(userId);
                    // When no account resolves for this id, the ids LoginManager reports as
                    // conflicting decide between creating a user and only reporting.
                    if (user.isUnresolvable()) {
                        Collection<String> conflictingIds = LoginManager.getConflictingUserIds(userId, projectService);
                        if (conflictingIds.isEmpty()) {
                            if (create) {
                                createUser(userId, attrs, report, config);
                            }
                        } else {
                            report.addMessage(Localization.getString("dialog.ldapSynchronization.wrongCapitalization", new String[] {userId, CollectionsUtil.toString(conflictingIds)}), 1);

                            // check name capitalization (if needed)
                            if (conflictingIds.size() == 1 && update) {
                                String matchedUserId = conflictingIds.iterator().next();
                                IUser matchedUser = projectService.getUser(matchedUserId);
                                boolean updated = updateUser(matchedUser, attrs, report, config);
                                if (updated) {
                                    report.addMessage(Localization.getString("dialog.ldapSynchronization.differentCapitalization", new String[] {matchedUser.getId(), userId}), 1);
                                }
                            }
                        }
                    } else if (update) {
                        updateUser(user, attrs, report, config);
                    }
                } catch (Exception e) {
                    // A failure for one entry is recorded and the loop continues with the next DN.
                    addError(Localization.getString("dialog.ldapSynchronization.errorProcessingLDAPuser", new String[] {userId}), e, report);
                }
            }

            // Runs only after the loop completes; an earlier exception skips it and the
            // not-in-LDAP list stays null.
            findNotLDAPUsers(report);
        } catch (Throwable e) {
            // Catching Throwable sends connection and search failures into the report instead of
            // propagating them.
            addError(Localization.getString("dialog.ldapSynchronization.errorSynchroniznigUsers"), e, report);
        } finally {
            if (ctx != null) {
                ldapClient.closeContext(ctx);
            }
        }

        return report;
    }

    /**
     * Returns parent part of dn
     * @param dn
     * @return
     */
    private String getParentDN(String dn) {
        // Splits at the first unescaped comma, e.g. "uid=a,ou=people,dc=x" gives "ou=people,dc=x";
        // a DN without such a comma yields "".
        int idx = -1;
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            // A backslash escapes the next character, so for cn=Doe\, John,ou=x the escaped comma
            // is passed over and the result is ou=x.
            if (c == '\\') {
                i++;
            } else if (c == ',') {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            return dn.substring(idx + 1);
        }
        return "";
    }

    /**
     * @param dn
     * @param parent
     * @param direct - direct parent or any
     * @return
     */
    private boolean isParentDN(String dn, String parent, boolean direct) {
        // Both modes compare case-insensitively; subtree mode needs only a suffix match.
        if (!direct) {
            // any parent, check is simple
            return dn.toLowerCase().endsWith(parent.toLowerCase());
        }

        // For example, uid=a,ou=people,dc=x has the parent ou=people,dc=x and so matches that base
        // DN directly.
        return getParentDN(dn).toLowerCase().equals(parent.toLowerCase());
    }

    /**
     *
     * @param user
     * @param attrs
     * @param report
     * @param config
     * @return true if user has been updated;
     * @return false if user has not been updated
     * @throws Exception
     */
    private boolean updateUser(IUser user, Attributes attrs, LDAPUserSynchronizationReport report, LDAPConfig config) throws Exception {
        String userId = user.getId();
        try {
            // Nothing is saved when the mappings change no field.
            if (!updateUser(attrs, user, config)) {
                return false;
            }
            // The save runs in its own transaction; fail stays true if save throws and endTx
            // receives that flag, and the user is listed as updated only after a completed save.
            txService.beginTx();
            boolean fail = true;
            try {
                user.save();
                fail = false;
            } finally {
                txService.endTx(fail);
                if (!fail) {
                    report.addUpdatedUser(user);
                }
            }
            if (fail) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            // Any error, including one from the save, becomes a report message and false is
            // returned.
            report.addMessage("Error udpating user " + userId, 2);
        }
        return false;
    }

    /**
     * Read once when the class loads, from the JVM system property of the same name; when true,
     * new users get no configured license.
     */
    private static boolean disableLicenseAssignmentInLDAPSynchronize = Boolean.getBoolean("disableLicenseAssignmentInLDAPSynchronize");

    /**
     * Creating the user, assigning the license, mapping fields, granting default roles and saving
     * share one transaction; the user is listed as created only after the save succeeds, and
     * errors are logged and reported instead of thrown.
     */
    private boolean createUser(String userId, Attributes attrs, LDAPUserSynchronizationReport report, LDAPConfig config) throws Exception {
        try {
            txService.beginTx();
            boolean fail = true;
            IUser user = null;
            try {
                user = projectService.createUser(userId);
                if (!disableLicenseAssignmentInLDAPSynchronize) {
                    LoginManager.addConfiguredLicenseToUser(userId);
                }
                // The change flag is ignored because the new user is saved either way.
                updateUser(attrs, user, config);
                addDefaultRoles(user);

                user.save();
                fail = false;
            } finally {
                txService.endTx(fail);
                if (!fail) {
                    report.addCreatedUser(user);
                }
            }
        } catch (Throwable e) {
            addError("Error creating user " + userId, e, report);
        }
        return false;
    }

    private void addDefaultRoles(@NotNull IUser user) {
        Configuration conf = Configuration.getInstance();
        // Roles come from the global configuration; each one is granted to the new user through
        // the security service.
        Collection<String> defaultRoles = conf.userManagement().rolesForNewUserAccount();

        if (!defaultRoles.isEmpty()) {
            for (String role : defaultRoles) {
                securityService.addGlobalRoleToUser(user.getId(), role);
            }
        }
    }

    /**
     * Checks every local user id against the ids recorded during the loop with exact string
     * matching, so a local id differing only in case is listed.
     */
    private void findNotLDAPUsers(LDAPUserSynchronizationReport report) {
        Collection existingLDAPUserIds = report.getLDAPUserIds();
        Collection<?> cydeviaUsers = projectService.getUsers();
        for(Object name: cydeviaUsers) {
            IUser user = (IUser) name;
            if (!existingLDAPUserIds.contains(user.getId())) {
                report.addCydeviaUserNotInLDAP(user);
            }
        }
    }

    private void addError(String msg, Throwable e, LDAPUserSynchronizationReport report) {
        log.error(msg, e);
        // The report shows the deepest cause's message and class name, while the log keeps the
        // full exception.
        Throwable cause = ExceptionUtils.findDeapestCause(e);
        report.addMessage(msg + ": " + ExceptionUtils.getMessage(cause) + " (" + cause.getClass().getName() + ")", 2);
    }

    /**
     * Ids must consist of characters from 32 to 127 before the data service's own check runs; an
     * id containing a tab or an accented letter is rejected here.
     */
    private boolean isValidId(String id) {
        if (id == null) {
            return false;
        }

        // filter out control and non-ASCII characters
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c < 32 || c > 127) {
                return false;
            }
        }

        return projectService.getDataService().isValidId(id);
    }

    /**
     * @param attrs
     * @param user
     * @param config
     * @return true if user data has been updated
     */
    private boolean updateUser(Attributes attrs, IUser user, LDAPConfig config) {
        // The results are ORed together so all three fields are processed even after one has
        // changed.
        boolean changed = false;
        changed |= mapField(user, "name", config.getNameMappings(), attrs);
        changed |= mapField(user, "email", config.getEmailMappings(), attrs);
        changed |= mapField(user, "description", config.getDescriptionMappings(), attrs);

        String userName = user.getName();

        // A blank name falls back to the user id, and this counts as a change.
        if (userName == null || "".equals(userName.trim())) {
            user.setName(user.getId());
            changed = true;
        }

        return changed;
    }

    /**
     * Process the mappings for a certain field and check if user - based on the new value of the field - requires update.
     *
     * @param user user to check for update.
     * @param fieldName cydevia user field name.
     * @param mappings ordered list of mappings.
     * @param attrs LDAP user attribute map.
     * @return <code>true</code> if the new field value isn't the same as currently set for the user.
     */
    private boolean mapField(IUser user, String fieldName, List<String> mappings, Attributes attrs) {
        // The first mapping that yields a value decides the field; later mappings are tried only
        // while earlier ones give null. Both values are trimmed before comparing, so differences
        // in surrounding whitespace cause no update.
        if (mappings == null || attrs == null) {
            return false;
        }
        for (String mapping : mappings) {
            String newValue = processMapping(mapping, attrs);
            if (newValue != null) {
                newValue = newValue.trim();
                // check the user, and set value
                String oldValue = null;
                String type = null;
                if ("description".equals(fieldName)) {
                    Text desc = user.getDescription();
                    // The description keeps its existing content type, or text/plain when there is
                    // none, and is replaced as a Text object; other fields are set by name.
                    type = desc != null ? desc.getType() : "text/plain";
                    oldValue = desc != null ? desc.getContent() : null;
                } else {
                    oldValue = (String) user.getValue(fieldName);
                }
                if (oldValue != null) {
                    oldValue = oldValue.trim();
                }
                if (!newValue.equals(oldValue)) {
                    if (type == null) {
                        user.setValue(fieldName, newValue);
                    } else {
                        user.setDescription(new Text(type, newValue));
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Expands a template in which names between percent signs are replaced by single-valued LDAP
     * attributes; '%givenName% %sn%' with givenName Ann and sn Lee gives 'Ann Lee', and '%%' gives
     * a literal percent sign.
     */
    private String processMapping(String mapping, Attributes attrs) {
        StringBuffer buff = new StringBuffer();
        // The -1 limit keeps trailing empty parts, so attribute names stay at odd positions.
        String[] parts = mapping.split("%", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i % 2 == 0) {
                buff.append(part);
                continue;
            }
            if (part.length() == 0) {
                buff.append("%");
                continue;
            }
            // attribute
            Attribute attr = attrs.get(part);
            // A missing, multi-valued or blank attribute turns the whole mapping into null, so
            // mapField tries the next mapping.
            if ((attr == null) || (attr.size() != 1)) {
                return null;
            }
            try {
                Object attrValue = attr.get(0);
                if ((attrValue == null) || (attrValue.toString().trim().length() == 0)) {
                    return null;
                }
                buff.append(attrValue);
                continue;
            } catch (NamingException e) {
                log.error("Exception during reading attributes", e);
                return null;
            }
        }
        return buff.toString();
    }
}
