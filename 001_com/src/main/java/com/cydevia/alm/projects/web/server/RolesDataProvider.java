/*
 * Serves security roles for either the global scope or one project's context. getRoles fully loads
 * the first fullLoadCount roles through loadRole and returns the rest as bare names. loadRole
 * fills the users and defaultView fields according to the requested field ids, read access, and
 * the role.manage permission checked in canModifyRoles. saveRole, deleteRole and checkRoleDeleted
 * call context-role methods when given a context id and global-role methods when it is null. A
 * null scope, or a scope without a project id, maps to a null context and so to global roles
 * throughout.
 */
package com.cydevia.alm.projects.web.server;

import com.cydevia.alm.administration.web.internal.server.portlets.AdministrationPolicy;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.UserManagementPermission;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.forms.condition.ConditionValidId;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class RolesDataProvider {

	/**
	 * These services are looked up once when the class loads and shared by every static method.
	 */
	private static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
	private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
	private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

	public static void getRoles(final IScope scope, final List fieldIds, final int fullLoadCount, final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
				callback.callback(getRoles(scope, fieldIds, fullLoadCount));
			}
		});
	}

	/**
	 * User names go into a TreeSet, so they are sorted and deduplicated. Contexts are ordered and
	 * deduplicated by context name alone, so two contexts with equal names count once. The method
	 * returns the HTML form of the synchronization result.
	 */
	public static String refreshAccessFile() {
		Collection<String> users = new TreeSet<String>();
		Iterator iterator = projectService.getUsers().iterator();
		while (iterator.hasNext()) {
			IUser juser = (IUser) iterator.next();
			users.add(juser.getLocalId().getObjectName());
		}
		Collection<IContextId> contexts = new TreeSet<IContextId>(new Comparator<IContextId>() {
			@Override
			public int compare(IContextId o1, IContextId o2) {
				return o1.getContextName().compareTo(o2.getContextName());
			}
		});
		Iterator projectsIt = projectService.searchProjects(null).iterator();
		while (projectsIt.hasNext()) {
			IProject project = (IProject) projectsIt.next();
			contexts.add(project.getContextId());
		}

		return securityService.synchronizeBackendSecurity(users, contexts).toHTMLString();
	}

	public static Object getRoles(IScope scope, List fieldIds, int fullLoadCount) {
		JSUIOTableData result = new JSUIOTableData();

		List roles = new ArrayList();
		IContextId contextId = scopeToContextId(scope);
		if ((scope == null) || (scope.getProjectId() == null)) {
			roles.addAll(securityService.getGlobalRoles());
		} else {
			roles.addAll(securityService.getContextRoles(contextId));
		}
		// get the roles
		ArrayList<IJSUIObject> fullLoadedItems = new ArrayList<IJSUIObject>();
		// Clamps the count to the list size. For example, a request for 50 with 12 roles fully
		// loads all 12 and leaves remainingItemUris empty; a request for 5 loads roles 0 to 4 and
		// lists roles 5 to 11 by name.
		fullLoadCount = Math.min(fullLoadCount, roles.size());
		for (int i = 0; i < fullLoadCount; i++) {
			String role = (String) roles.get(i);
			// The role is loaded read-only here, so no id constraint, editors or allowed values
			// are attached, whatever the caller's permissions.
			JSRole jsRole = loadRole(role, scope, fieldIds, true, false);
			PObjectTableDataProvider.replaceWithRenderedValues(jsRole, true, null, false);
			fullLoadedItems.add(jsRole);
		}
		result.fullLoadedItems = fullLoadedItems;
		ArrayList<String> remainingItemUris = new ArrayList<String>();
		for (int i = fullLoadCount; i < roles.size(); i++) {
			String role = (String) roles.get(i);
			// Role names serve as item URIs, matching loadRole, which sets both the uri and the id
			// to the name.
			remainingItemUris.add(role);
		}
		result.remainingItemUris = remainingItemUris;
		return result;
	}

	public static IProject scopeToProject(IScope scope) {
		IProject project = null;
		// Same null rule as scopeToContextId: no scope, or no project id, gives a null project,
		// meaning global.
		if (scope != null && scope.getProjectId() != null) {
			project = projectService.getProject(scope.getProjectId());
		}
		return project;
	}

	public static JSRole loadRole(String id, IScope scope, List fieldIds, boolean readOnly, boolean addLabels) {

		IProject project = scopeToProject(scope);
		IContextId contextId = scopeToContextId(scope);

		JSRole result = new JSRole();
		// The permission is computed once and decides both the editor setup below and the
		// read-only marking at the end.
		boolean haveChangeAccess = canModifyRoles(project);
		if (!readOnly) {
			if (haveChangeAccess) {
				// The id constraint is added only to editable forms, and only when the caller may
				// manage roles.
				result.addConstraint(new ConditionValidId("!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r"));
			}
		}
		result.setUri(id);
		result.setId(id);

		// Without read access, neither users nor defaultView is filled. A null fieldIds list means
		// every field is loaded.
		if (AdministrationPolicy.haveReadAccess(project)) {
			if (fieldIds == null || fieldIds.contains("users")) {
				Collection userIds;
				// A non-null context means a project role; otherwise the role is global.
				if (contextId != null) {
					userIds = securityService.getUsersForContextRole(id, contextId);
				} else {
					userIds = securityService.getUsersForGlobalRole(id);
				}
				List users = new ArrayList();
				Iterator<String> iter = userIds.iterator();
				while (iter.hasNext()) {
					String userId = iter.next();
					// Each user id is resolved through projectService.getUser and transformed to
					// its JS form.
					users.add(PObjectDataProvider.transformInstance(projectService.getUser(userId), null, true, null, null, true, false, null));
				}
				result.setValue("users", users);

				if (!readOnly) {
					if (haveChangeAccess) {
						result.setEditorEnum("users", JSEditorEnum.JSUserListEditor);
						// The allowed values are every resolvable User from getAllUsers, so each
						// editable load runs a full user search.
						ListAllowedValues users1 = new ListAllowedValues(getAllUsers());
						result.setAllowedValues("users", users1);
					}
				}
			}

			if (fieldIds == null || fieldIds.contains("defaultView")) {
				String hatId;
				if (contextId == null) {
					hatId = securityService.getDefaultHatForGlobalRole(id);
				} else {
					hatId = securityService.getDefaultHatForContextRole(contextId, id);
				}
				// A null, empty or whitespace-only hat id is treated as having no default view.
				if (hatId != null && hatId.trim().length() > 0) {
					// Global roles match against getDefinedHats; project roles match against
					// getAllDefinedHats for the context.
					List definedHats = (contextId == null) ? HatService.getDefinedHats() : HatService.getAllDefinedHats(contextId);
					for (Iterator iter = definedHats.iterator(); iter.hasNext();) {
						JSHat hat = (JSHat) iter.next();
						if (hatId.equals(hat.getId())) {
							result.setValue("defaultView", hat);
							break;
						}
					}

					// When the stored hat id matches no defined hat, a placeholder hat is built
					// with the stored hat id as its id.
					if (result.getValue("defaultView") == null) {
						result.setValue("defaultView", new JSHat(hatId, null, null));
					}
				} else {
					result.setValue("defaultView", null);
				}
				if (!readOnly) {
					if (haveChangeAccess) {
						result.setEditorEnum("defaultView", JSEditorEnum.JSSelector);
						ListAllowedValues hats = new ListAllowedValues(HatService.getHatsAvailableToRole(contextId, id));
						result.setAllowedValues("defaultView", hats);
					}
				}
			}
		}

		// This applies even when readOnly is false: the role is marked unmodifiable, both fields
		// become read-only, and a localized message explains why it cannot be removed.
		if (!haveChangeAccess) {
			result.setCannotModify();
			result.setReadOnly("users");
			result.setReadOnly("defaultView");
			result.setCannotRemoveMsg(Localization.getString("administration.userManagement.message.cannotRemoveRole"));

			return result;
		}

		return result;
	}

	public static ArrayList<JSUser> getAllUsers() {
		ArrayList<JSUser> allUsers = new ArrayList<JSUser>();
		// Searches every instance of the "User" prototype with an empty query, sorted by "name".
		// resolveAll is called before the loop so that unresolvable entries can be skipped.
		IPObjectList list = dataService.searchInstances(dataService.getPrototype("User"), "", "name");
		list.resolveAll();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			IPObject element = (IPObject) iter.next();
			if (!element.isUnresolvable()) {
				allUsers.add((JSUser) PObjectDataProvider.transformInstance(element, null, true, null, null, true, false, null));
			}
		}
		return allUsers;
	}

	/**
	 * The same method creates and updates: a role missing from its scope is created first. The id
	 * falls back to the URI when null; otherwise the URI is overwritten so both agree.
	 */
	public static void saveRole(JSRole role, IContextId contextId) {
		String id = role.getId();
		if (id == null) {
			id = role.getUri();
		} else {
			role.setUri(id);
		}

		// The default hat is written only when "defaultView" was among the submitted field ids. A
		// null hat then passes a null hat id.
		boolean hatChanged = role.getFieldIds().contains("defaultView");

		JSHat defaultHat = (JSHat) role.getValue("defaultView");
		String defaultHatId = defaultHat != null ? defaultHat.getId() : null;

		if (contextId != null) {
			if (!securityService.getContextRoles(contextId).contains(id)) {
				securityService.createContextRole(id, contextId);
			}
			if (hatChanged) {
				securityService.setDefaultHatForContextRole(contextId, id, defaultHatId);
			}
			if (role.getUsers() != null) {
				// Only users flagged added or removed change membership, and entries without an id
				// are skipped. If a user is flagged both, the added branch wins.
				for (Iterator iter = role.getUsers().iterator(); iter.hasNext();) {
					JSUser user = (JSUser) iter.next();
					if (user.getId() == null) {
						continue;
					}
					if (user.isAdded() && user.getId() != null) {
						securityService.addContextRoleToUser(user.getId(), id, contextId);
					} else if (user.isRemoved()) {
						securityService.removeContextRoleFromUser(user.getId(), id, contextId);
					}
				}
			}
		} else {
			if (!securityService.getGlobalRoles().contains(id)) {
				securityService.createGlobalRole(id);
			}
			if (hatChanged) {
				securityService.setDefaultHatForGlobalRole(id, defaultHatId);
			}
			if (role.getUsers() != null) {
				for (Iterator iter = role.getUsers().iterator(); iter.hasNext();) {
					JSUser user = (JSUser) iter.next();
					if (user.getId() == null) {
						continue;
					}
					if (user.isAdded() && user.getId() != null) {
						securityService.addGlobalRoleToUser(user.getId(), id);
					} else if (user.isRemoved()) {
						securityService.removeGlobalRoleFromUser(user.getId(), id);
					}
				}
			}
		}
	}

	/**
	 * Returns true once the role name is no longer listed among the roles of its scope.
	 */
	public static boolean checkRoleDeleted(String roleId, IContextId contextId) {
		if (contextId != null) {
			return !securityService.getContextRoles(contextId).contains(roleId);
		}
		return !securityService.getGlobalRoles().contains(roleId);
	}

	public static void deleteRole(String roleId, IContextId contextId) {
		if (contextId != null) {
			securityService.removeContextRole(roleId, contextId);
		} else {
			securityService.removeGlobalRole(roleId);
		}
	}

	public static IContextId scopeToContextId(IScope scope) {
		if (scope != null && scope.getProjectId() != null) {
			// The scope's project id is resolved through projectService to get the context.
			return projectService.getProject(scope.getProjectId()).getContextId();
		} else {
			return null;
		}
	}

	/**
	 * Results keep the order of ids, and addLabels is always false.
	 */
	public static ArrayList<IJSUIObject> loadRoles(List<String> ids, List fieldIds, boolean readOnly, IScope scope) {
		ArrayList<IJSUIObject> result = new ArrayList<IJSUIObject>();
		for (String id : ids) {
			result.add(loadRole(id, scope, fieldIds, readOnly, false));
		}
		return result;
	}

	/**
	 * Builds the blank form for a new role. The id constraint is attached before the permission
	 * check, so even an unmodifiable template carries it. A null projectId checks the permission
	 * with a null context.
	 */
	public static JSRole getTemplate(String projectId) {

		JSRole result = new JSRole();

		result.addConstraint(new ConditionValidId("!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r"));

		IProject project = null;
		if (projectId != null) {
			project = projectService.getProject(projectId);
		}

		// Without permission, the template is returned with no id or users fields set.
		if (!canModifyRoles(project)) {
			result.setCannotModify();
			return result;
		}

		result.setValue("id", null);
		result.setEditorEnum("id", JSEditorEnum.JSTextEditor);
		result.setRequired("id");

		result.setValue("users", new ArrayList());
		result.setEditorEnum("users", JSEditorEnum.JSUserListEditor);
		ListAllowedValues users = new ListAllowedValues(getAllUsers());
		result.setAllowedValues("users", users);

		return result;
	}

	/**
	 * Checks the "role.manage" user-management permission in the project's context, or with a null
	 * context when no project is given.
	 */
	private static boolean canModifyRoles(IProject project) {
		IContextId contextId = null;
		if (project != null) {
			contextId = project.getContextId();
		}

		return (securityService.hasPermission(new UserManagementPermission(true, "role.manage"), contextId));
	}
}
