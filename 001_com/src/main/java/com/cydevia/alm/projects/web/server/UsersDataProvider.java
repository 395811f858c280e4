/*
 * Serves user records to the web UI: it lists, loads, creates, updates and deletes users and sets
 * or removes their avatar images. Read paths build a UserLoader configured with scope, field ids
 * and flags, give it an AllProjectsDataProvider, and close that provider in a finally block.
 * saveUser takes the password, role, time-split and license values off the JSUser before
 * persisting the object. It then creates credentials, registers a license, applies role changes
 * and saves assignments. New credentials are tied to the current transaction so that they are
 * removed again if the transaction does not commit.
 */
package com.cydevia.alm.projects.web.server;

import com.cydevia.alm.administration.web.internal.server.portlets.AdministrationPolicy;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.projects.web.shared.JSPercentualAssignment;
import com.cydevia.alm.projects.web.shared.JSProjectRoles;
import com.cydevia.alm.projects.web.shared.JSUsersAndRoles;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.LicenseType;
import com.cydevia.platform.internal.UserLicenseEnum;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.RepoConfigFileDataProvider;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSLicenseType;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.portal.tomcat.realm.CydeviaRealm;
import com.cydevia.portal.tomcat.realm.PrincipalX;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsersDataProvider {

	private ISecurityService securityService;
	private IProjectService projectService;
	private IDataService dataService;
	private ITrackerService trackerService;
	private ITransactionService txService;
	
	/**
	 * Created lazily by getInstance; the public setters can later replace any of the services it
	 * holds.
	 */
	private static UsersDataProvider instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance; the five platform
	 * services are looked up once, at creation.
	 */
	public static synchronized UsersDataProvider getInstance() {
		if (instance == null) {
			instance = new UsersDataProvider();
			instance.setSecurityService(PlatformContext.getPlatform().lookupService(ISecurityService.class));
			instance.setProjectService(PlatformContext.getPlatform().lookupService(IProjectService.class));
			instance.setDataService(PlatformContext.getPlatform().lookupService(IDataService.class));
			instance.setTrackerService(PlatformContext.getPlatform().lookupService(ITrackerService.class));
			instance.setTransactionService(PlatformContext.getPlatform().lookupService(ITransactionService.class));
		}

		return instance;
	}

	public void setSecurityService(@NotNull ISecurityService securityService) {
		this.securityService = securityService;
	}

	public void setProjectService(@NotNull IProjectService projectService) {
		this.projectService = projectService;
	}

	public void setDataService(@NotNull IDataService dataService) {
		this.dataService = dataService;
	}

	public void setTrackerService(@NotNull ITrackerService trackerService) {
		this.trackerService = trackerService;
	}

	public void setTransactionService(@NotNull ITransactionService txService) {
		this.txService = txService;
	}
	
	/**
	 * loadDetails is false here, so users get only the plain "roles" list and never globalRoles or
	 * projectRoles. The provider is closed even if loading throws. The loader removes "roles" and
	 * "time-splitAssignments" from the caller's fieldIds list.
	 */
	public JSUIOTableData getUsers(String query, String sorting, int fullLoadCount, IScope scope, List<String> fieldIds, boolean readOnly) {
		AllProjectsDataProvider allProjects = new AllProjectsDataProvider();
		try {
			
			UserLoader loader = new UserLoader();
			loader.scope = scope;
			loader.fieldIds = fieldIds;
			loader.readOnly = readOnly;
			loader.allProjects = allProjects;
			loader.loadDetails = false;
			return loader.getUsers(query, sorting, fullLoadCount);
			
		} finally {
			if (allProjects != null) {
				allProjects.close();
			}
		}
	}

	/**
	 * One loader serves every URI. If fieldIds is null, the first loadUser call fills it with the
	 * default field set, and that set is reused for the remaining URIs.
	 */
	public ArrayList<IJSUIObject> loadUsers(ArrayList<String> uris, IScope scope, ArrayList<String> fieldIds, boolean readOnly) {
		ArrayList<IJSUIObject> result = new ArrayList<IJSUIObject>();
		AllProjectsDataProvider allProjects = new AllProjectsDataProvider();
		try {
			UserLoader userLoader = new UserLoader();
			userLoader.scope = scope;
			userLoader.fieldIds = fieldIds;
			userLoader.readOnly = readOnly;
			userLoader.allProjects = allProjects;
			userLoader.loadDetails = false;
			for (String uri : uris) {
				result.add(userLoader.loadUser(uri));
			}
		} finally {
			if (allProjects != null) {
				allProjects.close();
			}
		}
		return result;
	}

	/**
	 * loadDetails is true, so the result also carries globalRoles and projectRoles as JSRole
	 * lists.
	 */
	public JSUser loadUser(String uri, IScope scope, ArrayList<String> fieldIds, boolean readOnly, boolean addLabels) {
		AllProjectsDataProvider allProjects = new AllProjectsDataProvider();
		try {
			UserLoader loader = new UserLoader();
			loader.scope = scope;
			loader.fieldIds = fieldIds;
			loader.readOnly = readOnly;
			loader.allProjects = allProjects;
			loader.loadDetails = true;
			return loader.loadUser(uri);
		} finally {
			if (allProjects != null) {
				allProjects.close();
			}
		}
	}

	/**
	 * Each element must be a String role id, otherwise the cast throws ClassCastException. Every
	 * JSRole gets an empty map and the role id as its id.
	 */
	@NotNull
	public ArrayList<JSRole> convertRoles(@NotNull Collection roleIds) {
		ArrayList<JSRole> result = new ArrayList<JSRole>();
		Iterator iter = roleIds.iterator();
		while (iter.hasNext()) {
			String roleId = (String) iter.next();
			JSRole role = new JSRole(roleId, new HashMap());
			role.setId(roleId);
			result.add(role);
		}
		return result;
	}

	/**
	 * Configures editors and read-only flags for an edit form. A null userID, as from getTemplate,
	 * skips the password-policy check, so new users can always get a password.
	 */
	private void addEditorInfo(JSUser user, String userID, IContextId contextId) {
		user.setEditorEnum("newPassword", JSEditorEnum.JSPasswordEditor);
		user.setEditorEnum("newPassword2", JSEditorEnum.JSPasswordEditor);
		if (userID != null && !securityService.getUserManagementPolicy().canChangePassword(userID)) {
			user.setReadOnly("newPassword");
			user.setReadOnly("newPassword2");
		}

		user.setEditorEnum("globalRoles", JSEditorEnum.JSRoleListEditor);
		user.setAllowedValues("globalRoles", new ListAllowedValues(convertRoles(securityService.getGlobalRoles())));
		// A null project asks for global administration rights.
		if (!AdministrationPolicy.haveChangeAccess(null)) {
			user.setReadOnly("globalRoles");
		}

		if (contextId != null) {
			user.setEditorEnum("projectRoles", JSEditorEnum.JSRoleListEditor);
			user.setAllowedValues("projectRoles", new ListAllowedValues(convertRoles(securityService.getContextRoles(contextId))));
			IProject project = projectService.getProjectForContextId(contextId);
			if (project != null && AdministrationPolicy.haveChangeAccess(project)) {
				// A project administrator who may not otherwise modify this user is granted modify
				// rights here. The personal fields are then locked, so only role-related values
				// stay editable.
				if (user.cannotModify()) {
					user.setCanModify();
					user.setReadOnly("name");
					user.setReadOnly("email");
					user.setReadOnly("description");
					user.setReadOnly("newPassword");
					user.setReadOnly("newPassword2");
					user.setReadOnly("watches");
					user.setReadOnly("votes");
				}
			} else {
				user.setReadOnly("projectRoles");
			}
		} else {
			// Without a project context, project roles are edited per project by one combined
			// editor.
			user.setEditorEnum("projectRoles", JSEditorEnum.JSProjectsRolesEditor);
			if (!AdministrationPolicy.haveChangeAccess(null)) {
				user.setReadOnly("projectRoles");
			}
		}

		user.setEditorEnum("time-splitAssignments", JSEditorEnum.JSPercentualAssignmentEditor);
		addLicenseInfo(user);
	}

	/**
	 * The selector is added only when more than one license type is allowed, and the first type is
	 * the default. With exactly one type, saveUser picks it automatically.
	 */
	private void addLicenseInfo(JSUser user) {
		List<? extends IJSUIValue> values = getAllowedLicenseTypes();
		if (values.size() > 1) {
			user.setAllowedValues("licenseType", new ListAllowedValues(values));
			user.setEditorEnum("licenseType", JSEditorEnum.JSSelector);
			user.setRequired("licenseType");
			user.setValue("licenseType", values.get(0));
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@NotNull
	public List<JSLicenseType> getAllowedLicenseTypes() {
		ArrayList<JSLicenseType> result = new ArrayList<JSLicenseType>();

		LicenseSecurityManager manager = LicenseSecurityManager.getLicenseManager();
		List<com.cydevia.platform.internal.UserLicenseType> licenseTypes = manager.getAllowedLicenseTypesWithGroups();
		for (com.cydevia.platform.internal.UserLicenseType licenseType : licenseTypes) {
			com.cydevia.platform.internal.LicenseType license = licenseType.getLicenseType();
			boolean concurrent = licenseType.isConcurrent();
			// -1 marks a concurrent license, for which no named-slot count applies.
			int freeCount = -1;
			if (!concurrent) {
				freeCount = manager.getFreeNamedSlotsCount(license);
			}

			result.add(new JSLicenseType(license.getId(), concurrent, license.getName(), freeCount));
		}

		return result;
	}

	/**
	 * The transient values are removed before saving so that they are not written with the user
	 * object; each one is applied separately afterwards. The object is saved first because the
	 * user id is read from the persisted instance.
	 */
	public String saveUser(@NotNull JSUser user, @Nullable IScope scope) {
		String newPass = (String) user.removeValue("newPassword");
		user.removeValue("newPassword2");
		List globalRoles = (List) user.removeValue("globalRoles");
		List projectRoles = (List) user.removeValue("projectRoles");
		List percentualAssignments = (List) user.removeValue("time-splitAssignments");
		JSLicenseType licenseType = (JSLicenseType) user.removeValue("licenseType");
		// save a JS object
		String uri = saveUserObject(user);
		try {
			IUser pUser = (IUser) dataService.getInstance(SubterraURI.getSubterraURI(uri));
			String userId = pUser.getLocalId().getObjectName();
			// A null URI on the incoming object marks a new user, even though saveUserObject has
			// already assigned one.
			if (user.getUri() == null) {
				// A password is stored only under the default authentication method; with other
				// methods newPass is ignored for new users.
				if (Configuration.getInstance().security().isDefaultAuthMethod()) {
					securityService.createUser(userId, newPass);
					// If the surrounding transaction does not commit, the account created above is
					// removed again.
					registerRollbackCallback(() -> securityService.removeUser(userId));
				}

				// If no type was chosen and exactly one is allowed, that one is used. With zero or
				// several allowed types and no choice, no license is registered.
				if (licenseType == null) {
					List<JSLicenseType> licenseTypes = getAllowedLicenseTypes();
					if (licenseTypes.size() == 1) {
						licenseType = licenseTypes.get(0);
					}
				}

				if (licenseType != null) {
					String licenseTypeId = licenseType.getTypeId();
					LicenseType license = UserLicenseEnum.fromLicenseId(licenseTypeId);
					if (license == null) {
						throw new IllegalArgumentException("Unknown license ID: " + licenseTypeId);
					}

					license = ObjectUtils.notNull(license);
					LicenseSecurityManager manager = LicenseSecurityManager.getLicenseManager();
					com.cydevia.platform.internal.RegistrationResult registrationResult = manager.registerNewUser(userId, license, licenseType.isConcurrent());
					// Each listed error becomes a user-facing exception, which also aborts the
					// save. Any other result lets the save go on.
					switch (registrationResult) {
					case ERROR_DIFFERENT_LICENSE:
						throw new UserFriendlyRuntimeException(Localization.getString("register.differentLicenseRegistered", new String[] { userId }));
					case ERROR_NO_FREE_SLOTS:
						throw new UserFriendlyRuntimeException(manager.getNoMoreFreeSlotsMessage(license));
					case ERROR_ACCESSING_USERS_FILE:
						throw new UserFriendlyRuntimeException(Localization.getString("register.usersFileError"));
					default:
						break;
					}
				}
			} else if (newPass != null) {
				securityService.changePassword(userId, newPass);
				// When users change their own password, the session is logged out and the user is
				// authenticated again with the new password. The new credentials and principals
				// are copied into the existing Subject in place, so the current session keeps
				// working. Any failure here is wrapped in a RuntimeException.
				if (securityService.getCurrentUser().equals(userId)) {
					try {
						securityService.logout(securityService.getCurrentSubject());
						CydeviaRealm realm = new CydeviaRealm();
						PrincipalX principal = (PrincipalX) realm.authenticate(userId, newPass);
						Subject curSubj = securityService.getCurrentSubject();
						curSubj.getPublicCredentials().clear();
						curSubj.getPublicCredentials().addAll(principal.getSubject().getPublicCredentials());
						curSubj.getPrincipals().clear();
						curSubj.getPrincipals().addAll(principal.getSubject().getPrincipals());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			// Runs for both new and existing users.
			updateRoles(scope, userId, globalRoles, projectRoles);
			updatePercentualAssignments(userId, percentualAssignments);
			return uri;
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@NotNull
	protected String saveUserObject(@NotNull JSUser user) {
		return PObjectDataProvider.saveInstance(user);
	}

	/**
	 * Requires an active transaction; any failure to register is wrapped in a RuntimeException.
	 * The callback runs after completion with any status other than committed, for example after a
	 * rollback.
	 */
	private void registerRollbackCallback(@NotNull Runnable callback) {
		try {
			txService.getTransaction().registerSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int status) {
					if (status != Status.STATUS_COMMITTED) {
						callback.run();
					}
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null or empty list saves nothing. Entries with a percent of zero or less are left out; for
	 * example, A at 60 and B at 0 save only {A: 60}.
	 */
	private void updatePercentualAssignments(String userId, List percentualAssignments) {
		if (percentualAssignments != null && percentualAssignments.size() > 0) {
			Map config = new HashMap();
			Iterator iter = percentualAssignments.iterator();
			while (iter.hasNext()) {
				JSPercentualAssignment element = (JSPercentualAssignment) iter.next();
				if (element.percent > 0) {
					config.put(element.project.getId(), new Integer(element.percent));
				}
			}
			trackerService.getPlanningManager().savePercentualProjectAssignments(userId, config);
		}
	}

	/**
	 * A role marked added with a non-null URI is granted, and one marked removed is revoked.
	 * Unmarked and null entries are ignored. An added role with a null URI falls through to the
	 * removed check.
	 */
	private void updateRoles(IScope scope, String userId, List globalRoles, List projectRoles) {
		if (globalRoles != null) {
			Iterator iter = globalRoles.iterator();
			while (iter.hasNext()) {
				JSRole role = (JSRole) iter.next();
				if (role != null) {
					if (role.isAdded() && role.getUri() != null) {
						securityService.addGlobalRoleToUser(userId, role.getUri());
					} else if (role.isRemoved()) {
						securityService.removeGlobalRoleFromUser(userId, role.getUri());
					}
				}
			}
		}

		if (projectRoles != null && projectRoles.size() > 0) {
			// The type of the first element decides the format. A list of JSRole applies to the
			// scope's context, while JSProjectRoles entries apply per project and are skipped when
			// their project id is null.
			if (projectRoles.get(0) instanceof JSRole) {
				saveProjectRoles(projectRoles, userId, RolesDataProvider.scopeToContextId(scope));
			} else {
				Iterator iter = projectRoles.iterator();
				while (iter.hasNext()) {
					JSProjectRoles element = (JSProjectRoles) iter.next();
					if (element.getProject().getId() != null) {
						IContextId contextId = projectService.getProject(element.getProject().getId()).getContextId();
						saveProjectRoles(element.getRoles(), userId, contextId);
					}
				}
			}
		}
	}

	private void saveProjectRoles(List projectRoles, String userId, IContextId contextId) {
		Iterator iter = projectRoles.iterator();
		while (iter.hasNext()) {
			JSRole role = (JSRole) iter.next();
			if (role != null) {
				if (role.isAdded() && role.getUri() != null) {
					securityService.addContextRoleToUser(userId, role.getUri(), contextId);
				} else if (role.isRemoved()) {
					securityService.removeContextRoleFromUser(userId, role.getUri(), contextId);
				}
			}
		}
	}

	/**
	 * Builds the empty form for a new user. Without a project context it offers the roles of all
	 * projects through getAllProjectsRoles(null). Passwords are required under the default
	 * authentication method and read-only otherwise. Returns null if no "User" template exists.
	 */
	public JSUser getTemplate(IScope scope) {
		JSUser template = (JSUser) PObjectDataProvider.getTemplate("User", null, null, null);
		if (template != null) {
			IContextId contextId = RolesDataProvider.scopeToContextId(scope);
			addEditorInfo(template, null, contextId);
			if (contextId == null) {
				// no project context: offer the roles of all projects
				AllProjectsDataProvider allProjects = new AllProjectsDataProvider();
				try {
					template.setValue("projectRoles", allProjects.getAllProjectsRoles(null));
				}finally{
					if(allProjects!=null){allProjects.close();}
				}
			} 
			if (Configuration.getInstance().security().isDefaultAuthMethod()) {
				template.setRequired("newPassword");
				template.setRequired("newPassword2");
			} else {
				template.setReadOnly("newPassword");
				template.setReadOnly("newPassword2");
			}
			template.setRequired("name");
			template.setValue("globalRoles", new ArrayList());
		}
		return template;
	}

	/**
	 * The security account is removed before the object is deleted. A malformed URI throws before
	 * either step, so nothing is removed.
	 */
	public void deleteUser(String uri) {
		try {
			IPObject user = projectService.getDataService().getInstance(SubterraURI.getSubterraURI(uri));
			securityService.removeUser(user.getLocalId().getObjectName());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		ArrayList ids = new ArrayList();
		ids.add(uri);
		PObjectDataProvider.deleteInstances(new HashSet(ids));
	}

	public boolean checkUserDeleted(String uri) {
		return PObjectDataProvider.checkInstanceDeleted(uri);
	}

	public JSUsersAndRoles getUsersAndRoles(String projectId) {
		JSUsersAndRoles result = new JSUsersAndRoles();

		IContextId contextId = projectService.getProject(projectId).getContextId();
		result.roles = new ArrayList(securityService.getContextRoles(contextId));
		// resolveAll loads the list before iteration so that unresolvable entries can be detected
		// and skipped.
		IPObjectList list = projectService.getUsersNotInProject(projectService.getProject(projectId));
		list.resolveAll();
		ArrayList<JSUser> users = new ArrayList<JSUser>();
		Iterator<IPObject> iter = list.iterator();
		while (iter.hasNext()) {
			IPObject element = iter.next();
			if (!element.isUnresolvable()) {
				users.add((JSUser) PObjectDataProvider.transformInstance(element, null, true, null, null, true, false, null));
			}
		}
		result.users = users;
		return result;
	}

	/**
	 * Always returns TRUE when it returns; failures propagate as exceptions.
	 */
	public Boolean addProjectRoleToUser(String projectId, String userId, String roleId) {
		IContextId contextId = projectService.getProject(projectId).getContextId();
		securityService.addContextRoleToUser(userId, roleId, contextId);
		return Boolean.TRUE;
	}

	/**
	 * Holds per-request settings that the enclosing public methods set before any call. loadUser
	 * may replace fieldIds with a default list.
	 */
	private class UserLoader {
		public IScope scope;
		public List<String> fieldIds;
		public boolean readOnly;
		public AllProjectsDataProvider allProjects;
		public boolean loadDetails;
		
		@NotNull
		public JSUIOTableData getUsers(String query, String sorting, int fullLoadCount) {
			String projectId = scope != null ? scope.getProjectId() : null;
			boolean addRoles = false;
			boolean addPercentAssignment = false;
			if (fieldIds != null) {
				// List.remove returns whether the entry was present. This strips the pseudo-fields
				// so that the generic transform never sees them; they are filled in afterwards.
				addRoles = fieldIds.remove("roles");
				addPercentAssignment = fieldIds.remove("time-splitAssignments");
			}
			if (query != null) {
				query = query.trim();
				// A single bare term becomes a prefix search: "jo" becomes "jo*". Terms containing
				// a space or a colon are left as written.
				if (query.length() > 0 && query.indexOf(' ') < 0 && query.indexOf(':') < 0) {
					query = query + '*';
				}
			}

			JSUIOTableData result;
			if (projectId != null) {
				IPObjectList projectUsers = projectService.searchProjectUsers(projectService.getProject(projectId), query, sorting);
				result = new JSUIOTableData();
				// A negative count loads all items. With 50 users and a count of 20, the first 20
				// are transformed and the other 30 go into remainingItemUris as URIs. A count of
				// 80 is clamped to 50.
				if (fullLoadCount < 0) {
					fullLoadCount = projectUsers.size();
				}

				fullLoadCount = Math.min(fullLoadCount, projectUsers.size());
				ArrayList<IJSUIObject> fullLoadedItems = new ArrayList<IJSUIObject>();
				for (int i = 0; i < fullLoadCount; i++) {
					fullLoadedItems.add(PObjectDataProvider.transformInstance((IPObject) projectUsers.get(i), fieldIds, false, null, null, readOnly, false, null));
				}

				result.fullLoadedItems = fullLoadedItems;
				ArrayList<String> remainingItemUris = new ArrayList<String>();
				for (int i = fullLoadCount; i < projectUsers.size(); i++) {
					IPObject user = (IPObject) projectUsers.get(i);
					remainingItemUris.add(user.getUri().toString());
				}

				result.remainingItemUris = remainingItemUris;
			} else {
				result = PObjectTableDataProvider.queryInstances("User", query, sorting, fieldIds, Collections.EMPTY_LIST, fullLoadCount, readOnly, null, null);
			}

			// Roles and assignments are added only to fully loaded items, not to the remaining
			// URIs.
			if (addRoles) {
				IContextId contextId = RolesDataProvider.scopeToContextId(scope);
				addRolesToUsers(result.fullLoadedItems, contextId);
			}

			if (addPercentAssignment) {
				addPercentualAssignmentInfoToUsers(result.fullLoadedItems);
			}

			return result;
		}

		public JSUser loadUser(@NotNull String uri) {
			// The default field set applies only when the caller passed none.
			if (fieldIds == null) {
				fieldIds = new ArrayList<String>();
				fieldIds.add("id");
				fieldIds.add("name");
				fieldIds.add("email");
				fieldIds.add("description");
				fieldIds.add("votes");
				fieldIds.add("initials");
				fieldIds.add("disabledNotifications");
			}

			JSUser user = (JSUser) PObjectDataProvider.loadInstance(uri, fieldIds, null, null, readOnly, true, null);
			IUser instanceUser = null;
			try {
				// The persistent instance is read only for the disabled flag. A malformed URI is
				// wrapped in a RuntimeException.
				instanceUser = (IUser) dataService.getInstance(SubterraURI.getSubterraURI(uri));
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
			if (user != null) {
				if (instanceUser != null && !instanceUser.isUnresolvable()) {
					user.setDisabled(instanceUser.isDisabled());
				}

				IContextId contextId = RolesDataProvider.scopeToContextId(scope);
				addRolesToUser(user, contextId);
				addPercentualAssignmentInfoToUser(user);
				// Editor configuration and calendar file info are added only for editable loads.
				if (!readOnly) {
					addEditorInfo(user, user.getId(), contextId);
					user.calendarFileInfo = RepoConfigFileDataProvider.getSimpleFileInfo(true, null, "calendars.config");
				}
			}

			return user;
		}

		/**
		 * Unresolvable users are left unchanged. "roles" holds role id strings, limited to the
		 * context when one is given. With loadDetails it also adds JSRole lists, and without a
		 * context it adds the roles of all projects from allProjects.
		 */
		private void addRolesToUser(@NotNull JSUser user, @Nullable IContextId contextId) {
			if (user.isUnresolvable()) {
				return;
			}

			if (contextId != null) {
				user.setValue("roles", new ArrayList<String>(securityService.getRolesForUser(user.getId(), contextId)));
			} else {
				user.setValue("roles", new ArrayList<String>(securityService.getRolesForUser(user.getId())));
			}

			if (loadDetails) {
				user.setValue("globalRoles", convertRoles(securityService.getRolesForUser(user.getId())));
				if (contextId != null) {
					user.setValue("projectRoles", convertRoles(securityService.getContextRolesForUser(user.getId(), contextId)));
				} else {
					user.setValue("projectRoles", allProjects.getAllProjectsRoles(user.getId()));
				}
			}
		}

		/**
		 * Depends on allProjects having been set by the enclosing method.
		 */
		private void addPercentualAssignmentInfoToUser(@NotNull JSUser user) {
			allProjects.addPercentualAssignmentInfo(user, loadDetails, readOnly);
		}
		
		
		private void addRolesToUsers(@NotNull List users, @Nullable IContextId contextId) {
			for(Object element:users) {
				JSUser user = (JSUser)element;
				addRolesToUser(user, contextId);
			}
		}

		private void addPercentualAssignmentInfoToUsers(@NotNull List users) {
			for(Object element:users) {
				JSUser user = (JSUser)element;
				addPercentualAssignmentInfoToUser(user);
			}
		}
		
	}
	
	
	/**
	 * Returns null when no user has this id; otherwise it delegates to loadUser through the user's
	 * URI.
	 */
	public JSUser loadUserById(String id, IScope scope, ArrayList<String> fieldIds, boolean readOnly, boolean addLabels) {
		IUser user = projectService.getUser(id);
		if (user == null) {
			return null;
		}
		return loadUser(user.getUri().toString(), scope, fieldIds, readOnly, addLabels);
	}
	
	/**
	 * The upload folder and the requested path are both made canonical, which resolves ".." and
	 * links. A path that ends up outside the folder, such as "../x", becomes a
	 * FileNotFoundException wrapped in a WrapperException. Returns null on success, or the message
	 * of a user-friendly exception; other runtime exceptions are rethrown.
	 */
	public String setUserAvatarFile(String userId, String fileName, String filePath) {
		IUser user = projectService.getUser(userId);
		InputStream data;
		try {
			File uploadFolder = new File(FileUploadServlet.getUploadFolder(), ".").getCanonicalFile();
			File file = new File(uploadFolder, filePath).getCanonicalFile();
			if (!file.toPath().startsWith(uploadFolder.toPath())) {
				throw new FileNotFoundException(filePath);
			}
			data = new FileInputStream(file);
		} catch (IOException e) {
			throw new WrapperException(e);
		}
		
		try {
			user.setAvatarFileData(fileName, data);
		} catch(RuntimeException e) {
			if (e instanceof IUserFriendlyException) {
				return e.getMessage();			
			} else {
				throw e;
			}
		}
		return null;		
	}
	
	/**
	 * Looks up the user by id and removes the stored avatar file.
	 */
	public void removeUserAvatarFile(String userId) {
		IUser user = projectService.getUser(userId);
		user.removeAvatarFile();
	}

}
