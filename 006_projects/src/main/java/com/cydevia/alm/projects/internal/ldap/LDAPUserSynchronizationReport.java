/*
 * Collects the outcome of one LDAP synchronization run: messages with a severity, the LDAP user
 * ids that passed validation, and lists of created, updated and local-only users. Messages and ids
 * start as empty lists, while each user list is created on its first add from that user's data
 * service, so its getter returns null when nothing was added.
 */
package com.cydevia.alm.projects.internal.ldap;

import com.cydevia.alm.projects.ILDAPUserSynchronization;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;

import java.util.ArrayList;
import java.util.Collection;

public class LDAPUserSynchronizationReport implements ILDAPUserSynchronization.ILDAPUserSynchronizationReport {
    
    private Collection messages;
    private Collection ldapUserIds;
    /**
     * These three lists stay null until the matching add method is first called.
     */
    private IPObjectList updatedUsers;
    private IPObjectList createdUsers;
    private IPObjectList usersMissingInLDAP;
    
    public LDAPUserSynchronizationReport() {
        messages = new ArrayList();
        ldapUserIds = new ArrayList();
    }
    
    public IPObjectList getCreatedUsers() {
        return createdUsers;
    }
    
    public void addCreatedUser(IUser user) {
        if (createdUsers == null) {
            // The list is built with the data service of the first user added.
            createdUsers = (IPObjectList) new PObjectList(user.getDataSvc(), new ArrayList());
        }
        createdUsers.add(user);
    }
    
    public Collection getLDAPUserIds() {
        return ldapUserIds;
    }
    
    public void addLDAPUserId(String userId) {
        ldapUserIds.add(userId);
    }
    
    public IPObjectList getCydeviaUsersNotInLDAP() {
        return usersMissingInLDAP;
    }
    
    public void addCydeviaUserNotInLDAP(IUser user) {
        if (usersMissingInLDAP == null) {
            usersMissingInLDAP = (IPObjectList) new PObjectList(user.getDataSvc(), new ArrayList());
        }
        usersMissingInLDAP.add(user);
    }
    
    public IPObjectList getUpdatedUsers() {
        return updatedUsers;
    }
    
    public void addUpdatedUser(IUser user) {
        if (updatedUsers == null) {
            updatedUsers = (IPObjectList) new PObjectList(user.getDataSvc(), new ArrayList());
        }
        updatedUsers.add(user);
    }
    
    @Override
    public Collection getMessages() {
        return messages;
    }

    public void addMessage(String text, int severity) {
        // The severity is stored as given, without any check.
        messages.add(new ILDAPUserSynchronization.Message(text, severity));
    }
}
