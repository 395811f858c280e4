/*
 * Carries the result of an LDAP sync over GWT RPC: counts and display texts for created, updated
 * and missing users, plus grouped messages.
 */
package com.cydevia.alm.ui.shared.wiki.ldap;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.LinkedHashSet;

public class WikiLdapSyncReport implements IsSerializable {
    public int usersCreated;
    public int usersUpdated;
    public int userNotInLdap;
    /**
     * Starts empty and is never null; the outer LinkedHashSet keeps message groups in insertion
     * order and drops equal duplicates.
     */
    public LinkedHashSet<LinkedHashSet<String>> messages = new LinkedHashSet<LinkedHashSet<String>>();

    public String usersCreatedText;
    public String usersUpdatedText;
    public String userNotInLdapText;
}
