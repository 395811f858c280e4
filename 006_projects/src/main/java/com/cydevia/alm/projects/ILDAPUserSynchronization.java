package com.cydevia.alm.projects;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.Collection;

/**
 * Create/update LDAP-imported users for each LDAP realm.
 *
 */
public interface ILDAPUserSynchronization
{

	/**
	 * Import user from LDAP into existing or creating new one
	 * @param user
	 * @throws Exception 
	 */
	public boolean updateUser(IUser user) throws Exception;
	
	/**
	 * Synchronize all LDAP users with users in the Cydevia DB; create new Cydevia users as necessary; 
	 * also set active flag for Cydevia users and prepare a report as necessary
	 * 
	 * @param withCreation if true then we create new Cydevia users, otherwise only synchronize existing
	 * @param withUpdate if true then we synchronize existing Cydevia users, otherwise just tell which users should have been synchronized with LDAP
	 * @return synchronization report
	 */
	public ILDAPUserSynchronizationReport synchronizeUsers(boolean withCreation, boolean withUpdate);
	
	/**
	 * @return true when LDAP synchronization is enabled
	 */
	public boolean isEnabled();
	
	/**
	 * 
	 * LDAP synchronization report
	 *
	 */
	public interface ILDAPUserSynchronizationReport
	{

		/**
		 * Get Cydevia users that were created new during synchronization (order can be arbitrary)
		 * @return newly created Cydevia users
		 */
		IPObjectList getCreatedUsers();
		
		/**
		 * Get Cydevia users that were updated during synchronization (order can be arbitrary)
		 * @return updated Cydevia users
		 */
		IPObjectList getUpdatedUsers();
		
		/**
		 * Get user ids that were found in LDAP (including new and updated)
		 * @return list of user IDs found in LDAP
		 */
		Collection getLDAPUserIds();
		
		/**
		 * Get Cydevia users that were found not corresponding with any LDAP user (order can be arbitrary)
		 * @return Cydevia users not found in LDAP
		 */
		IPObjectList getCydeviaUsersNotInLDAP();
		
		/**
		 * Get messages as instances of Message class. May contain mixtures of errors and warnings.
		 */
		Collection getMessages();
	}
	
	/**
	 * Synchronization message with a severity
	 *
	 */
	public static class Message
	{
		/**
		 * Severity codes rise with seriousness; severityToString maps each to a localized label.
		 */
		public static final int INFO = 0;
		public static final int WARN = 1;
		public static final int ERROR = 2;
		
		private String text;
		private int severity;
		
		/**
		 * Severity is not checked here, so any int is accepted and kept as given.
		 */
		public Message(String text, int severity)
		{
			this.text = text;
			this.severity = severity;
		}

		/**
		 * @return message text
		 */
		public String getText()
		{
			return text;
		}

		/**
		 * 
		 * @return message severity (INFO, WARN, or ERROR)
		 */
		public int getSeverity()
		{
			return severity;
		}
		
		/**
		 * Any value other than INFO, WARN or ERROR yields the localized "unknown" label instead of
		 * failing.
		 */
		public static String severityToString(int severity)
		{
			switch (severity)
			{
				case INFO:
					return Localization.getString("dialog.ldapSynchronization.info");
				case WARN:
					return Localization.getString("dialog.ldapSynchronization.warn");
				case ERROR:
					return Localization.getString("dialog.ldapSynchronization.error");
				default:
					return Localization.getString("dialog.ldapSynchronization.unknown");
			}
		}
	}
}
