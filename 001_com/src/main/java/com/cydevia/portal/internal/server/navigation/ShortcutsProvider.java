/*
 * Reads and writes navigation shortcuts that are stored as lists in repository configurations
 * under four definition scopes: 1 global (root project group context), 2 project (project
 * context), 3 user and 4 favorites (the last two per current user). Reads go through getShortcuts,
 * which picks the configuration for a scope and passes its entries to processConfigShortcuts to be
 * marked removable and movable. When no stored favorites fit the scope, it falls back to the
 * project or group default favorites, and then to a single home shortcut. Writes (saveShortcut,
 * updateShortcuts, deleteUserFavoritesShortcuts) load a configuration for update, change the list
 * in place and save it back. DSPathScope values are turned into ProjectScope before comparison or
 * storage, so stored scopes match by project id.
 */
package com.cydevia.portal.internal.server.navigation;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.internal.server.security.IShortcutsPolicy;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.internal.shared.navigation.ShortcutsData;
import com.cydevia.portal.js.widgets.ShortcutsCustomization;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.IShortcutProvider;
import com.cydevia.portal.shared.navigation.JSEditedShortcutData;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.JSShortcutPermisions;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShortcutsProvider {
	private static final String CONFIG_ID = "com.cydevia.shortcuts";
	private static final String USER_CONFIG_ID = "com.cydevia.user_shortcuts";
	private static final String FAVORITES_CONFIG_ID = "com.cydevia.favorites_shortcuts";
	private static final String DEFAULT_PROJECT_FAVORITES_CONFIG_ID = "com.cydevia.default_project_favorites_shortcuts";
	private static final String DEFAULT_GROUP_FAVORITES_CONFIG_ID = "com.cydevia.default_group_favorites_shortcuts";
	/**
	 * These lookups run when the class is initialized, so the platform must already provide these
	 * services by then.
	 */
	private static IRepositoryConfigService configService = (IRepositoryConfigService)PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
	private static IProjectService projectService = (IProjectService)PlatformContext.getPlatform().lookupService(IProjectService.class);
	private static ISecurityService securityService = (ISecurityService)PlatformContext.getPlatform().lookupService(ISecurityService.class);
	

	private ShortcutsProvider() {
	}
	
	static { 
		// Registration happens once, when the class is first initialized, so PortalService
		// resolves shortcut ids through getShortcutData below only after that point.
		PortalService.setShortcutProvider(new IShortcutProvider() {
			
			@Override
			public JSShortcutData getShortcutData(String id, IScope scope) {
				return ShortcutsProvider.getShortcutData(id, scope);
			}
		});
	}
	
	/**
	 * Without a project, the project permission simply mirrors the global one. With a project, it
	 * is checked against that project's context, so the id must resolve to an existing project.
	 */
	public static JSShortcutPermisions getShortcutPermisions(String projectId) {
		IShortcutsPolicy shortcutsPolicy = (IShortcutsPolicy)PlatformContext.getPlatform().lookupService(IShortcutsPolicy.class);
		JSShortcutPermisions permisions = new JSShortcutPermisions();
		if (projectId == null) {
			permisions.canCreateGlobalShortcuts = shortcutsPolicy.canCreate(getRepoContextId());
			permisions.canCreateProjectShortcuts = permisions.canCreateGlobalShortcuts;
		}
		else {
			permisions.canCreateGlobalShortcuts = shortcutsPolicy.canCreate(getRepoContextId());
			permisions.canCreateProjectShortcuts = shortcutsPolicy.canCreate(projectService.getProject(projectId).getContextId());
		}
		return permisions;
	}

	/**
	 * A DSPathScope is reduced to its project so that favorites are filtered by project rather
	 * than by path. Project shortcuts and forProjectId are filled only when the scope carries a
	 * project id.
	 */
	public static ShortcutsData getShortcutsData(IScope scope) {
		if (scope instanceof DSPathScope) {
			scope = new ProjectScope(scope.getProjectId());
		}
		ShortcutsData result = new ShortcutsData();
		result.globalShortcuts = getGlobalShortcuts();
		String projectId = getProjectId(scope); 
		if (projectId != null) {
			result.forProjectId = projectId;
			result.projectShortcuts = getProjectShortcuts(projectId);
		}
		result.userShortcuts = getUserShortcuts();
		result.favoritesShortcuts = getFavoritesShortcuts(scope);	
		return result;
	}
	
	/**
	 * The id encodes both the definition scope and the name. The result is the first shortcut of
	 * that scope's list with an equal name, or null when none matches. The name from the id must
	 * not be null.
	 */
	public static JSShortcutData getShortcutData(String id, IScope scope) {
		int defScope = JSShortcutData.getDefinitionScopeFromId(id);
		String name = JSShortcutData.getNameFromId(id);
		List<JSShortcutData> shortcuts = getShortcuts(defScope, scope);
		for (JSShortcutData shortcut : shortcuts) {
			if (name.equals(shortcut.name)) {
				return shortcut;
			}
		}
		return null;
	}
	
	/**
	 * canModifyItems stays true for user and favorites shortcuts. For global and project shortcuts
	 * it follows the policy's remove right on the matching context.
	 */
	private static ArrayList<JSShortcutData> getShortcuts(int definitionScope, IScope scope) {
		IShortcutsPolicy shortcutsPolicy = (IShortcutsPolicy)PlatformContext.getPlatform().lookupService(IShortcutsPolicy.class);
		boolean canModifyItems = true;
		IConfig config = null;
		String projectId = getProjectId(scope);
		
		// 1 = global, 2 = project, 3 = user, 4 = favorites
		switch(definitionScope) {
			case 1:
				IContextId contextId  = getRepoContextId();
				config = configService.getReadConfiguration(CONFIG_ID, contextId);
				canModifyItems = shortcutsPolicy.canRemove(contextId);
				break;
			case 2:
				// A project request without a project id leaves config null, so the result is an
				// empty list.
				if (projectId != null) {
					contextId = projectService.getProject(projectId).getContextId();
					config = configService.getReadConfiguration(CONFIG_ID,contextId);
					canModifyItems = shortcutsPolicy.canRemove(contextId);
				}
				break;
			case 3:
				config = configService.getReadUserConfiguration(USER_CONFIG_ID, securityService.getCurrentUser());
				break;
			case 4:
				config = configService.getReadUserConfiguration(FAVORITES_CONFIG_ID, securityService.getCurrentUser());
				break;
			default:
				return new ArrayList<JSShortcutData>();
		}

		if (config != null && config.getData() != null) {
			@SuppressWarnings("unchecked")
			ArrayList<JSShortcutData> shortcuts = processConfigShortcuts((Collection<JSShortcutData>)config.getData(), definitionScope, scope, canModifyItems, false);
			// An empty result, for example when every stored favorite belongs to another scope,
			// falls through to the defaults for favorites.
			if (!shortcuts.isEmpty()) {
				return shortcuts;
			}
		}
		if (definitionScope == 4) {
			ArrayList<JSShortcutData> shortcuts = getDefaultFavoritesShortcuts(scope, canModifyItems);
			if (shortcuts != null) {
				return shortcuts;
			}
		}
		return new ArrayList<JSShortcutData>();
	}
	
	/**
	 * The defaults come from the root group context when there is no project, and from the
	 * project's own context otherwise. forceCompatibility takes every default entry whatever scope
	 * it was stored with. If nothing is configured, the home shortcut alone is returned, so the
	 * result is never null or empty.
	 */
	private static ArrayList<JSShortcutData> getDefaultFavoritesShortcuts(IScope scope, boolean canModifyItems) {
		String projectId = getProjectId(scope);
		IConfig config;
		if (projectId == null) {
			IContextId contextId = getRepoContextId();
			config = configService.getReadConfiguration(DEFAULT_GROUP_FAVORITES_CONFIG_ID, contextId);
		}
		else {
			IContextId contextId = projectService.getProject(projectId).getContextId();
			config = configService.getReadConfiguration(DEFAULT_PROJECT_FAVORITES_CONFIG_ID, contextId);
		}
		if (config != null && config.getData() != null) {
			@SuppressWarnings("unchecked")
			ArrayList<JSShortcutData> shortcuts = processConfigShortcuts((Collection<JSShortcutData>)config.getData(), 4, scope, canModifyItems, true);
			if (!shortcuts.isEmpty()) {
				return shortcuts;
			}
		}
		ArrayList<JSShortcutData> shortcuts = new ArrayList<JSShortcutData>();
		shortcuts.add(createDefaultFavoritesShortcut(scope, canModifyItems));
		return shortcuts;
	}

	private static String getProjectId(IScope scope) {
		return scope != null ? scope.getProjectId() : null;
	}

	/**
	 * The home shortcut can never be removed; it can be moved only when canModifyItems is true.
	 */
	private static JSShortcutData createDefaultFavoritesShortcut(IScope scope, boolean canModifyItems) {
		JSShortcutData shortcut = new JSShortcutData();
		shortcut.definitionScope = 4;
		shortcut.scope = scope; 
		shortcut.icon = "/cydevia/ria/images/topicIcons/home.png";
		shortcut.name = TopicDataProvider.getHomeTopicLabel();
		shortcut.pagePath = "home";
		shortcut.cannotBeRemoved = true;
		shortcut.cannotBeMoved = !canModifyItems;
		return shortcut;
	}

	/**
	 * Favorites get their definition scope and scope rewritten to the current ones. A home
	 * shortcut is put first only if at least one favorite was kept and none of them points to
	 * "home". Example: stored favorites A (project p1) and B (project p2), read for p1, give
	 * [home, A]. Read for p3, they give an empty list, and the caller then falls back to the
	 * defaults.
	 */
	private static ArrayList<JSShortcutData> processConfigShortcuts(Collection<JSShortcutData> configShortcuts, int definitionScope, IScope scope, boolean canModifyItems,
			boolean forceCompatibility) {
		//Clone shortcuts
		ArrayList<JSShortcutData> shortcuts = new ArrayList<JSShortcutData>(configShortcuts.size());
		boolean atLeastOneFavoritesFromScope = false;
		boolean hasHome = false;
		Iterator<JSShortcutData> iter = configShortcuts.iterator();
		while (iter.hasNext()) {
			JSShortcutData shortcut = iter.next();
			if (!forceCompatibility) {
				if (definitionScope == 4 && !isCompatibleScope(shortcut.scope, scope)) {
					//skip favorites shortcuts that do not fit the current scope
					continue;
				}
			}
			// The flags set below apply to the object myClone returns, which is the one placed in
			// the result.
			shortcut = (JSShortcutData)shortcut.myClone();
			shortcut.cannotBeRemoved = shortcut.cannotBeMoved = !canModifyItems;
			if (definitionScope == 4) {
				//override definition scope for favorites shortcuts
				shortcut.definitionScope = definitionScope;
				shortcut.scope = scope;
				//check if home shortcut is cloned and is not modified
				boolean isHome = "home".equals(shortcut.pagePath);
				if (isHome) {
					hasHome = true;
				}
				//the default home favorites shortcut cannot be deleted
				shortcut.cannotBeRemoved |= isHome && ObjectUtils.equalsWithNull(shortcut.name, TopicDataProvider.getHomeTopicLabel());				
				
				atLeastOneFavoritesFromScope = true;
			}
			shortcuts.add(shortcut);
		}
		//Add the default shortcut
		if (definitionScope == 4 
				&& atLeastOneFavoritesFromScope
				&& !hasHome) {
			shortcuts.add(0, createDefaultFavoritesShortcut(scope, canModifyItems));
		}
		return shortcuts;
	}

	/**
	 * A shortcut with no scope fits everywhere. One bound to a project fits only that project. One
	 * without a project fits only a scope without a project whose group path is equal, with two
	 * null paths counted as equal. Example: a shortcut for group "/a" fits a group scope "/a" but
	 * not a scope for project p1.
	 */
	private static boolean isCompatibleScope(IScope shortcutScope, IScope scope) {
		if (shortcutScope == null) {
			return true;
		}
		String shortcutProjectId = getProjectId(shortcutScope);
		String projectId = getProjectId(scope);
		if (shortcutProjectId != null) {
			return shortcutProjectId.equals(projectId);
		}
		if (projectId != null) {
			return false;
		}
		String shortcutGroup = shortcutScope != null ? shortcutScope.getProjectGroupPath() : null;
		String group = scope != null ? scope.getProjectGroupPath() : null;
		
		return ObjectUtils.equalsWithNull(shortcutGroup, group);
	}

	/**
	 * This root group context holds the global shortcuts and the group default favorites.
	 */
	private static IContextId getRepoContextId() {
		return projectService.getProjectGroupAtLocation(Location.getLocation("default", "/", null)).getContextId();
	}

	/**
	 * The scope argument is replaced only when it equals the shortcut's own DSPathScope. This
	 * keeps the two comparable after conversion. The icon loses everything from its last "?", e.g.
	 * "/i/topicIconsSmall/a.png?x" becomes "/i/topicIconsSmall/a.png". A shortcut with the same
	 * definition scope, name and scope is replaced when overwrite is set. Otherwise the method
	 * returns false without saving. A new shortcut is appended at the end.
	 */
	public static boolean saveShortcut(JSShortcutData shortcut, IScope scope, boolean overwrite) {
		if (shortcut.scope instanceof DSPathScope) {
			ProjectScope newScope = new ProjectScope(shortcut.scope.getProjectId());
			if (shortcut.scope.equals(scope)) {
				scope = newScope;
			}
			shortcut.scope = newScope;
		}
		replaceIconWithSmallVersion(shortcut);
		if (shortcut.icon != null && shortcut.icon.contains("?")) {
			shortcut.icon = shortcut.icon.substring(0, shortcut.icon.lastIndexOf("?"));
		}
		
		List<JSShortcutData> configuration = null; 
		IContextId contextId = null;
		switch(shortcut.definitionScope) {
			case 1:
				contextId = getRepoContextId();
				configuration = (List<JSShortcutData>)configService.getConfigurationForUpdate(CONFIG_ID, contextId);
				break;
			case 2:
				// The project context comes from the normalized scope, not from the shortcut's own
				// scope.
				contextId = PObjectDataProvider.scopeToContextId(scope);
				configuration = (List<JSShortcutData>)configService.getConfigurationForUpdate(CONFIG_ID, contextId);
				break;
			case 3:
				configuration = (List<JSShortcutData>)configService.getUserConfigurationForUpdate(USER_CONFIG_ID, securityService.getCurrentUser());
				break;
			case 4:
				configuration = (List<JSShortcutData>)configService.getUserConfigurationForUpdate(FAVORITES_CONFIG_ID, securityService.getCurrentUser());	
				// Reads show the defaults only while no stored favorite fits the scope. Storing
				// them together with the new one keeps the defaults the user saw from vanishing.
				if (!hasShortcutsForScope(configuration, scope)) {
					configuration = appendDefaultFavoritesShortcuts(configuration, scope);
				}
				break;
			default:
				break;
		}
		
		boolean found = false;
		if (configuration != null) {
			for (int i = 0; i < configuration.size(); i++) {
				JSShortcutData element = configuration.get(i);
				if (isSameShortcut(shortcut, element)) {
					if (overwrite) {
						found = true;
						configuration.set(i, shortcut);
					} else {
						return false;
					}
					break;
				}
			}
		}
		else {
			// Nothing is stored yet, so the new shortcut starts a fresh list.
			configuration = new ArrayList<JSShortcutData>();
		}
		
		if (!found) {
			configuration.add(shortcut);
		}

		if (shortcut.definitionScope == 4) {
			configService.saveUserConfiguration(FAVORITES_CONFIG_ID, securityService.getCurrentUser(), configuration);
		} 
		else if (contextId != null) {
			configService.saveConfiguration(CONFIG_ID, contextId, configuration);
		}
		else {
			configService.saveUserConfiguration(USER_CONFIG_ID, securityService.getCurrentUser(), configuration);
		}
		return true;
	}

	/**
	 * Favorites keep their icon path. Every other scope has each "/topicIcons/" segment swapped
	 * for "/topicIconsSmall/".
	 */
	private static void replaceIconWithSmallVersion(@NotNull JSShortcutData shortcut) {
		if (shortcut.definitionScope != 4) {
			if (shortcut.icon != null) {
				shortcut.icon = shortcut.icon.replace("/topicIcons/", "/topicIconsSmall/");
			}
		}
	}

	/**
	 * Modifies and returns the given list, creating one when it is null. The defaults are built
	 * with canModifyItems true.
	 */
	private static List<JSShortcutData> appendDefaultFavoritesShortcuts(List<JSShortcutData> shortcuts, IScope scope) {
		if (shortcuts == null) {
			shortcuts = new ArrayList<JSShortcutData>();
		}
		shortcuts.addAll(getDefaultFavoritesShortcuts(scope, true));
		return shortcuts;
	}

	/**
	 * Uses exact scope equality, which is stricter than isCompatibleScope: a stored favorite with
	 * no scope does not count here.
	 */
	private static boolean hasShortcutsForScope(List<JSShortcutData> shortcuts, IScope scope) {
		if (shortcuts == null) {
			return false;
		}
		for (JSShortcutData shortcut : shortcuts) {
			if (ObjectUtils.equalsWithNull(scope, shortcut.scope)) {
				return true;
			}
		}
		return false;
	}

	public static ArrayList<JSShortcutData> getGlobalShortcuts() {
		return getShortcuts(1, null);
	}

	public static ArrayList<JSShortcutData> getUserShortcuts() {
		return getShortcuts(3, null);
	}

	public static ArrayList<JSShortcutData> getProjectShortcuts(String projectId) {
		// A null project id gives a null scope, which makes getShortcuts return an empty list.
		return getShortcuts(2, projectId != null ? new ProjectScope(projectId) : null);
	}
	
	public static ArrayList<JSShortcutData> getFavoritesShortcuts(IScope scope) {
		return getShortcuts(4, scope);
	}

	/**
	 * A shortcut's identity is its definition scope, name and scope. s1.name must not be null.
	 */
	private static boolean isSameShortcut(JSShortcutData s1, JSShortcutData s2) {
		if ((s1.definitionScope == s2.definitionScope) && (s1.name.equals(s2.name)) && ObjectUtils.equalsWithNull(s1.scope, s2.scope)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each definition scope touched by a removed or edited shortcut gets its configuration loaded
	 * and saved once. Favorites are handled first, then user, project and global. Project changes
	 * are dropped when the scope has no project id.
	 */
	public static void updateShortcuts(IScope scope, List<JSShortcutData> removed,	List<JSEditedShortcutData> edited) {
		if (scope != null && scope instanceof DSPathScope) {
			scope = new ProjectScope(scope.getProjectId());
		}
		if (removed == null) {
			removed = Collections.emptyList();
		}
		if (edited == null) {
			edited = Collections.emptyList();
		}
		// With nothing to change, no configuration is loaded.
		if (removed.isEmpty() && edited.isEmpty()) {
			return;
		}
		boolean favorites = false, user = false, project = false, global = false;
		for (JSShortcutData shortcut : removed) {
			if (shortcut.scope != null && shortcut.scope instanceof DSPathScope) {
				shortcut.scope = new ProjectScope(shortcut.scope.getProjectId());
			}
			switch(shortcut.definitionScope) {
				case 4:
					favorites = true;
					break;
				case 3:
					user = true;
					break;
				case 2:
					project = true;
					break;
				case 1:
					global = true;
					break;
			}
		}
		for (JSEditedShortcutData editedShortcut : edited) {
			if (editedShortcut.shortcut.scope != null && editedShortcut.shortcut.scope instanceof DSPathScope) {
				editedShortcut.shortcut.scope = new ProjectScope(editedShortcut.shortcut.scope.getProjectId());				
			}
			// Edited shortcuts get the same small-icon rewrite as in saveShortcut. Removed ones
			// are matched by name and scope, so their icon does not matter.
			replaceIconWithSmallVersion(editedShortcut.shortcut);
			switch(editedShortcut.shortcut.definitionScope) {
				case 4:
					favorites = true;
					break;
				case 3:
					user = true;
					break;
				case 2:
					project = true;
					break;
				case 1:
					global = true;
					break;
			}
		}
		
		if (favorites) {
			updateUserShortcuts(removed, edited, 4, scope);
		}
		
		if (user) {
			updateUserShortcuts(removed, edited, 3, scope);
		}

		if (project) {
			String projectId = getProjectId(scope);
			if (projectId != null) {
				IContextId contextId = projectService.getProject(projectId).getContextId();
				updateContextShortcuts(removed, edited, 2, contextId, scope);
			}
		}

		if (global) {
			updateContextShortcuts(removed, edited, 1, getRepoContextId(), scope);
		}
	}
	
	/**
	 * If nothing is stored in this context, the removals and edits are dropped. The configuration
	 * is saved only when something actually changed.
	 */
	private static void updateContextShortcuts(List<JSShortcutData> removed, List<JSEditedShortcutData> edited, int definitionScope, IContextId contextId, IScope scope) {
		List<JSShortcutData> configuration = (List<JSShortcutData>)configService.getConfigurationForUpdate(CONFIG_ID, contextId);
		if (configuration != null) {
			boolean changed = updateShortcutsInConfiguration(configuration, removed, edited, definitionScope, scope);
			if (changed) {
				configService.saveConfiguration(CONFIG_ID, contextId, configuration);
			}
		}
	}
	
	/**
	 * For favorites, the defaults are stored first, as in saveShortcut, so that edits and removals
	 * of default entries have stored entries to match.
	 */
	private static void updateUserShortcuts(List<JSShortcutData> removed, List<JSEditedShortcutData> edited, int definitionScope, IScope scope) {
		String configId = definitionScope == 4 ? FAVORITES_CONFIG_ID : USER_CONFIG_ID;
		List<JSShortcutData> configuration = (List<JSShortcutData>)configService.getUserConfigurationForUpdate(configId, securityService.getCurrentUser());
		if (definitionScope == 4) {
			if (!hasShortcutsForScope(configuration, scope)) {
				configuration = appendDefaultFavoritesShortcuts(configuration, scope);
			}
		}
		if (configuration != null) {
			boolean changed = updateShortcutsInConfiguration(configuration, removed, edited, definitionScope, scope);
			if (changed) {
				configService.saveUserConfiguration(configId, securityService.getCurrentUser(), configuration);
			}
		}
	}
	
	/**
	 * Removes every stored favorite whose scope has the same project id as the given scope.
	 * Favorites with no scope are kept. The scope must not be null, and the list is saved even
	 * when nothing was removed.
	 */
	public static void deleteUserFavoritesShortcuts(IScope scope) {
		List<JSShortcutData> configuration = (List<JSShortcutData>)configService.getUserConfigurationForUpdate(FAVORITES_CONFIG_ID, securityService.getCurrentUser());		
		if (configuration == null) {
			return;
		}
		for (Iterator<JSShortcutData> iterator = configuration.iterator(); iterator.hasNext();) {
			JSShortcutData jsShortcutData = iterator.next();
			if (jsShortcutData.scope != null && JSSharedUtil.areEqual(jsShortcutData.scope.getProjectId(), scope.getProjectId())) {
				iterator.remove();
			}
		}
		configService.saveUserConfiguration(FAVORITES_CONFIG_ID, securityService.getCurrentUser(), configuration);

	}

	
	private static boolean updateShortcutsInConfiguration(List<JSShortcutData> configuration, List<JSShortcutData> removed, List<JSEditedShortcutData> edited, int definitionScope, IScope scope) {
		boolean changed = removeShortcuts(configuration, removed, definitionScope);
		// The call is placed before the OR so it always runs. Written the other way, a true
		// changed would skip the edits.
		changed = updateShortcuts(configuration, edited, definitionScope) || changed;
		return changed;
	}
	
	/**
	 * Only removed shortcuts of this definition scope are considered, matched by definition scope,
	 * name and scope.
	 */
	private static boolean removeShortcuts(List<JSShortcutData> configuration, List<JSShortcutData> removed, int definitionScope) {
		boolean changed = false;
		if (!removed.isEmpty()) {
			Iterator<JSShortcutData> iterator = configuration.iterator();
			while (iterator.hasNext()) {
				JSShortcutData configuredShortcut = iterator.next();
				for(JSShortcutData removedShortcut : removed) {
					if (removedShortcut.definitionScope == definitionScope && isSameShortcut(configuredShortcut, removedShortcut)) {
						iterator.remove();
						changed = true;
					}
				}
			}
		}
		return changed;
	}
	
	/**
	 * For each edit in this scope, the old entry is found by path and parameters, then removed.
	 * The new one is inserted after its predecessor, at the front when there is no predecessor, or
	 * at the end when the predecessor is not found. Example: [A, B, C] with B edited into B',
	 * predecessor A and not moved, first becomes [A, C] and then [A, B', C].
	 */
	private static boolean updateShortcuts(List<JSShortcutData> configuration, List<JSEditedShortcutData> edited, int definitionScope) {
		boolean changed = false;
		for (JSEditedShortcutData editedShortcut : edited) {
			if (editedShortcut.shortcut.definitionScope == definitionScope) {
				
				//First remove old shortcut and update predecessor to new location
				Iterator<JSShortcutData> iterator = configuration.iterator();
				while (iterator.hasNext()) {
					JSShortcutData configuredShortcut = iterator.next();
					if (ShortcutsCustomization.isSameShortcutByPath(configuredShortcut, editedShortcut.shortcut) &&
							ShortcutsCustomization.isSameShortcutByParams(configuredShortcut, editedShortcut.shortcut)) {
						if (!editedShortcut.moved) {
							// For an unmoved shortcut, the predecessor is swapped for the stored
							// entry that matches it. If no stored entry matches, it becomes null
							// and the shortcut goes to the front.
							editedShortcut.predecessor = findPredecessor(configuration, editedShortcut.predecessor);
						}
						iterator.remove();
						changed = true;
						break;
					}
				}
					
				//Then insert new shortcut to new location				
				if (editedShortcut.predecessor == null) {
					configuration.add(0, editedShortcut.shortcut);
					changed = true;
				}
				else {
					boolean added = false;
					ListIterator<JSShortcutData> configurationIterator = configuration.listIterator();
					while(configurationIterator.hasNext()) {
						JSShortcutData configuredShortcut = configurationIterator.next();
						if (isSameShortcut(configuredShortcut, editedShortcut.predecessor)) {
							// ListIterator.add inserts right after the element last returned by
							// next, which is the predecessor.
							configurationIterator.add(editedShortcut.shortcut);
							added = true;
							changed = true;
							break;
						}
					}
					if (!added) {
						configuration.add(editedShortcut.shortcut);
						changed = true;
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Returns the stored list element that matches by definition scope, name and scope, rather
	 * than the argument itself. Returns null when the argument is null or no element matches.
	 */
	public static JSShortcutData findPredecessor(@NotNull List<JSShortcutData> shortcutsList, @Nullable JSShortcutData potentialPredecessor) {
		JSShortcutData predecessor = null;
		ListIterator<JSShortcutData> iterator = shortcutsList.listIterator();
		while(iterator.hasNext()) {
			JSShortcutData configuredShortcut = iterator.next();
			if (potentialPredecessor != null && isSameShortcut(configuredShortcut, potentialPredecessor)) {
				predecessor = configuredShortcut;
				break;
			}
		}
		return predecessor;
	}
	

}
