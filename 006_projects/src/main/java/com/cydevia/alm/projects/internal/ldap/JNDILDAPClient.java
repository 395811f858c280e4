package com.cydevia.alm.projects.internal.ldap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * ILDAPClient over the JDK's JNDI LDAP provider.
 */
public class JNDILDAPClient implements ILDAPClient {

    private static final Logger log = Logger.getLogger(JNDILDAPClient.class);

    @Override
    public DirContext createContext(String bindDN, String password, String host) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, host.contains("://") ? host : "ldap://" + host);
        if (bindDN != null) {
            // An LDAP bind with a DN and an empty password is an anonymous bind that succeeds, so
            // it must not count as a proof of the password.
            if (password == null || password.isEmpty()) {
                throw new AuthenticationException("Empty password for " + bindDN);
            }
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, bindDN);
            env.put(Context.SECURITY_CREDENTIALS, password);
        } else {
            // With no bind DN the password is not used at all and the bind is anonymous.
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        // A simple bind happens when the context is created, so wrong credentials throw here
        // rather than on the first search.
        return new InitialDirContext(env);
    }

    @Override
    public void closeContext(DirContext ctx) {
        // Accepts null so callers can call this from a finally block even when createContext
        // threw.
        if (ctx == null) {
            return;
        }
        // A close failure is only logged, so it never replaces an exception already on its way out
        // of the caller.
        try {
            ctx.close();
        } catch (NamingException e) {
            log.warn("Failed to close LDAP context", e);
        }
    }

    @Override
    public Collection<String> search(DirContext ctx, String baseDN, String filter, boolean subtree) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(subtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
        // An empty attribute list fetches no values, because only the DNs are returned.
        controls.setReturningAttributes(new String[0]);
        Collection<String> result = new ArrayList<String>();
        NamingEnumeration<SearchResult> found = ctx.search(baseDN, filter, controls);
        try {
            while (found.hasMore()) {
                // getNameInNamespace gives the full DN, not the name relative to baseDN.
                result.add(found.next().getNameInNamespace());
            }
        } finally {
            found.close();
        }
        return result;
    }

    @Override
    public Collection<String> getGroupMembers(DirContext ctx, String groupDN, String memberAttribute) throws NamingException {
        Collection<String> result = new ArrayList<String>();
        // Only the member attribute is requested; a group without it yields an empty list, not
        // null.
        Attribute members = ctx.getAttributes(groupDN, new String[] { memberAttribute }).get(memberAttribute);
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                result.add(String.valueOf(members.get(i)));
            }
        }
        return result;
    }

    @Override
    public boolean matches(DirContext ctx, String dn, String filter) throws NamingException {
        SearchControls controls = new SearchControls();
        // Object scope tests only the entry at dn itself, so this is true exactly when that entry
        // matches the filter.
        controls.setSearchScope(SearchControls.OBJECT_SCOPE);
        controls.setReturningAttributes(new String[0]);
        NamingEnumeration<SearchResult> found = ctx.search(dn, filter, controls);
        try {
            return found.hasMore();
        } finally {
            found.close();
        }
    }

    @Override
    public Attributes getAttributes(DirContext ctx, String dn, String[] attrIds) throws NamingException {
        return ctx.getAttributes(dn, attrIds);
    }

    @Override
    public String getSimpleAttributeValue(String attrName, Attributes attrs) throws NamingException {
        Attribute attr = attrs.get(attrName);
        // Returns null for a missing attribute or one with no values; for a multi-valued attribute
        // only one value is returned.
        if (attr == null || attr.size() == 0) {
            return null;
        }
        Object value = attr.get();
        return value == null ? null : value.toString();
    }

    @Override
    public String escapeValueForFilter(String value) {
        // Characters that are special in a filter become a backslash and two hex digits, for
        // example "a*(b)" becomes "a\2a\28b\29". The backslash itself is escaped too, so input
        // cannot start an escape of its own.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
