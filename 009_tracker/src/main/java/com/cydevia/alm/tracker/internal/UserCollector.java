/*
 * Turns collections of user ids into one name-sorted list of user objects through a single search.
 * getUsersByRole wraps its two roles into lists for getUsersByRoles. getUsersByRoles collects user
 * names for global roles and, when a context is given, for context roles into a HashSet, so a user
 * holding several roles appears once. getSortedUsers then builds an OR query over user ids and
 * searches "User" instances ordered by "name". The data service is taken from the project service
 * once, in the constructor.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserCollector {
	
	@NotNull
	private IProjectService projectService;
	@NotNull
	private IDataService dataService;

	public UserCollector(@NotNull IProjectService projectService) {
		this.projectService = projectService;
		dataService = projectService.getDataService();
	}
	
	@NotNull
	public IPObjectList<IUser> getSortedUsers(@NotNull Collection<String> userIds) {
		// An empty input returns an empty list without running any search.
		if (userIds.isEmpty()) {
			return (IPObjectList) new PObjectList(dataService, Collections.EMPTY_LIST);
		}
		StringBuffer ids = new StringBuffer();
        boolean first = true;
        for (Iterator iter=userIds.iterator() ; iter.hasNext();) {
            String userId = (String) iter.next();
            IUser user = projectService.getUser(userId);
            // A user whose local object name is null or empty adds no term to the query.
            if (user.getLocalId().getObjectName() == null || user.getLocalId().getObjectName().isEmpty()) {
            	continue;
            }
            // The flag puts " OR " only between terms: ids "u1" and "u2" become "id:u1 OR id:u2".
            if (first) {
            	first = false;
            } else {
            	ids.append(" OR ");
            }
            ids.append("id");
            ids.append(":");
            ids.append(user.getLocalId().getObjectName());
        }
		return dataService.searchInstances("User", ids.toString(), "name");
	}
	
	@NotNull
	public IPObjectList<IUser> getUsersByRole(@NotNull String globalRole, @NotNull String contextRole, @Nullable IContextId contextId) {
		return getUsersByRoles(Collections.singletonList(globalRole), Collections.singletonList(contextRole), contextId);
	}
	
	@NotNull
	public IPObjectList<IUser> getUsersByRoles(@NotNull List<String> globalRoles, @NotNull List<String> contextRoles, @Nullable IContextId contextId) {
		ISecurityService securityService = dataService.getSecurityService();
		Collection userNames = new HashSet();
		for (String globalRole : globalRoles) {
			userNames.addAll(securityService.getUsersForGlobalRole(globalRole));
		}
		// A null context skips context roles entirely, so only holders of the global roles are
		// returned.
		if (contextId != null) {
			for (String contextRole : contextRoles) {
				userNames.addAll(securityService.getUsersForContextRole(contextRole, contextId));
			}
		}
		return getSortedUsers(userNames);
	}
	
}
