/*
 * Resolves a user id to exactly one LDAP distinguished name and checks a password against it,
 * using an injected directory client and LDAP settings read through the repository configuration
 * service. Both setters must be called before any other method, because getConfig and every
 * directory call go through those fields. authenticate binds with the configured service account,
 * asks getUserDN for the user's DN, then opens and closes a second context bound as that user.
 * getUserDN builds its query with createFilter and narrows the hits by optional group membership.
 */
package com.cydevia.alm.projects.internal.ldap;

import com.cydevia.alm.projects.ldap.LDAPConfig;
import com.cydevia.platform.config.ConfigurationException;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class which implements basic functionality of LDAP code.
 */
public class LDAPBase {

    private static final Logger log = Logger.getLogger(LDAPBase.class);

    /**
     * Directory client used for every bind, search and attribute read; it is null until
     * setLdapClient is called.
     */
    protected ILDAPClient ldapClient;
    protected IRepositoryConfigService configService;

    public final void setLdapClient(ILDAPClient ldapClient) {
        this.ldapClient = ldapClient;
    }

    public final void setConfigService(IRepositoryConfigService configService) {
        this.configService = configService;
    }

    @NotNull
    protected LDAPConfig getConfig() {
        // Fetched anew on each call rather than held in a field.
        return LDAPConfig.getInstance(configService);
    }

    public void authenticate(@NotNull String userId, @Nullable String password) throws NamingException {
        LDAPConfig config = getConfig();
        // The service-account context is used for the search and is closed in the finally block
        // even when the lookup or the user bind throws.
        DirContext ctx = ldapClient.createContext(config.getBindDN(), config.getBindPassword(), config.getLDAPHost());
        try {
            String userDN = getUserDN(ctx, userId, config);

            // Binding as the found DN with the supplied password is the credential check; nothing
            // is read from this context. If the bind throws, the outer finally still closes the
            // service context.
            DirContext userContext = ldapClient.createContext(userDN, password, config.getLDAPHost());
            ldapClient.closeContext(userContext);
        } finally {
            ldapClient.closeContext(ctx);
        }
    }

    @NotNull
    protected final String getUserDN(@NotNull DirContext ctx, @NotNull String userId,
            @NotNull LDAPConfig config) throws NamingException {
        // A separate mutable collection is needed because retainAll below changes it.
        Collection<String> dns = new ArrayList<String>();

        String filter = createFilter(userId, config);
        // For example, with user id attribute uid, no search filter and user jdoe, the filter is
        // uid=jdoe.
        dns.addAll(ldapClient.search(ctx, config.getBaseDN(), filter, config.getSearchSubtree()));

        if (dns.isEmpty()) {
            throw new ConfigurationException(Localization.getString("administration.userManagement.ldapUserNotFound", new String[] {userId}));
        }

        // Only hits that also appear among the group's member values survive, compared as exact
        // strings; two search hits with one listed in the group leave one DN.
        if (config.getGroupDN() != null) {
            Collection<String> members = ldapClient.getGroupMembers(ctx, config.getGroupDN(), config.getGroupMemberAttribute());
            // After this the set may be empty; that is reported as a localized "user not found".
            dns.retainAll(members);
            if (dns.isEmpty()) {
                throw new ConfigurationException(Localization.getString("administration.userManagement.ldapUserNotFound", new String[] {userId}));
            }
        }

        // Ambiguous ids are rejected instead of picking one, so exactly one DN reaches the lines
        // below.
        if (dns.size() > 1) {
            throw new ConfigurationException(Localization.getString("administration.userManagement.ldapMoreThan1UserFound",
                    new Object[] { dns.size(), userId }));
        }

        String userDN = dns.iterator().next();
        if (log.isInfoEnabled()) {
            log.info("DN for user '" + userId + "': " + userDN);
        }
        return userDN;
    }

    /**
     * Builds attr=value with the id escaped by the client; a null id gives the wildcard attr=*,
     * which synchronizeUsers uses to list every account. A configured search filter is ANDed in
     * and wrapped in its own parentheses, e.g. uid=jdoe with objectClass=person becomes
     * (&(uid=jdoe)(objectClass=person)).
     */
    protected final String createFilter(@Nullable String userId, @NotNull LDAPConfig config) {
        String idAttrValue = userId != null ? ldapClient.escapeValueForFilter(userId) : "*";
        String filter = config.getUserIdAttribute() + "=" + idAttrValue;
        if (config.getSearchFilter() != null) {
            filter = "(&(" + filter + ")(" + config.getSearchFilter() + "))";
        }
        return filter;
    }
}
