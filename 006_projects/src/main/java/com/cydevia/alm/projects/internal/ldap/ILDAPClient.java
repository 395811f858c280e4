package com.cydevia.alm.projects.internal.ldap;

import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * The LDAP operations the user synchronization and LDAP authentication need; contexts are opened
 * by binding as a DN and must be closed by the caller.
 */
public interface ILDAPClient {

    /**
     * Opens a context on the server at host (an "ldap://host:port" URL or "host:port") bound as
     * the DN with the password; a null DN binds anonymously.
     */
    DirContext createContext(String bindDN, String password, String host) throws NamingException;

    /** Closes the context; null and failures to close are ignored. */
    void closeContext(DirContext ctx);

    /** The DNs of the entries below baseDN (directly, or at any depth with subtree) matching the filter. */
    Collection<String> search(DirContext ctx, String baseDN, String filter, boolean subtree) throws NamingException;

    /** The values of the member attribute of the group entry. */
    Collection<String> getGroupMembers(DirContext ctx, String groupDN, String memberAttribute) throws NamingException;

    /** Whether the entry itself matches the filter. */
    boolean matches(DirContext ctx, String dn, String filter) throws NamingException;

    /** The attributes of the entry; null attrIds gives all of them. */
    Attributes getAttributes(DirContext ctx, String dn, String[] attrIds) throws NamingException;

    /** The (first) value of the attribute as text, or null where the entry has none. */
    String getSimpleAttributeValue(String attrName, Attributes attrs) throws NamingException;

    /** The value with the filter syntax characters escaped (RFC 4515). */
    String escapeValueForFilter(String value);
}
