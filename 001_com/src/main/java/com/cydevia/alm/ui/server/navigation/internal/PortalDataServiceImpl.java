/*
 * Serves the portal's navigation RPC calls: start-up data, shortcuts, wiki and project trees,
 * saved queries, searches and views (hats). Most methods hand straight off to static provider
 * classes; writes run inside TransactionalExecuter, and methods that change data and then return
 * fresh data do so as two separate transactions, the write first and the reload second. Views are
 * listed by getViews, and extendView turns each one into an editable JSHat with its roles and role
 * choices. saveView creates the view's folder, stores its roles and reads it back through getView.
 * The four platform services are static and shared by every request.
 */
package com.cydevia.alm.ui.server.navigation.internal;

import com.cydevia.alm.administration.web.internal.server.portlets.AdministrationPolicy;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.web.server.HatService;
import com.cydevia.alm.projects.web.server.RepoBrowserDataProvider;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.projects.web.shared.RepoBrowserData;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.web.internal.shared.JSSavedQuery;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.alm.ui.shared.ProjectData;
import com.cydevia.alm.ui.shared.SearchData;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.RolesConfig;
import com.cydevia.portal.internal.server.navigation.InitDataProvider;
import com.cydevia.portal.internal.server.navigation.PortalDataProvider;
import com.cydevia.portal.internal.server.navigation.ProjectTreeProvider;
import com.cydevia.portal.internal.server.navigation.ShortcutsProvider;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.internal.shared.navigation.JSSlave;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.internal.shared.navigation.ShortcutsData;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.SavedQueriesDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSEditedShortcutData;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.JSShortcutPermisions;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.navigation.ProjectTreeData;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class PortalDataServiceImpl extends RPCServlet implements PortalDataService {

    /**
     * These services are looked up once, when the class is initialized, and every servlet instance
     * and concurrent request then uses the same references.
     */
    private static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    public PortalDataServiceImpl() {
        super();
    }

    @Override
    public InitData getInitData() {
        // The provider builds the shared start-up data, and the user agent of the current request
        // is added afterwards.
        final InitData initData = InitDataProvider.getInitData();
        initData.userAgent = getUserAgent();
        return initData;
    }

    @Override
    public String getCurrentUserId(String userId) {
        // The result is whatever user the security service reports as current for this call; the
        // argument plays no part in it.
        return securityService.getCurrentUser();

    }

    @Override
    public PortalSite requestPortalSite(PortalSiteContext context, String pageToGo, String title) {
        return PortalDataProvider.requestPortalSite(context, pageToGo, title);
    }

    @Override
    public boolean saveUICustomizationData(LinkedHashMap<String, IUICustomizationValue> wika) {
        // The result is true on every return, so a failed save can reach the client only as an
        // exception thrown by the provider.
        UICustomizationDataProvider.saveData(wika);
        return true;
    }

    @Override
    public ShortcutsData getShortcutsData(IScope scope) {
        return ShortcutsProvider.getShortcutsData(scope);
    }

    @Override
    public ArrayList<JSShortcutData> getGlobalShortcuts() {
        return ShortcutsProvider.getGlobalShortcuts();
    }

    @Override
    public ArrayList<JSShortcutData> getProjectShortcuts(String projectId) {
        return ShortcutsProvider.getProjectShortcuts(projectId);
    }

    @Override
    public ArrayList<JSShortcutData> getUserShortcuts() {
        return ShortcutsProvider.getUserShortcuts();
    }

    @Override
    public ArrayList<JSShortcutData> getFavoritesShortcuts(IScope scope) {
        return ShortcutsProvider.getFavoritesShortcuts(scope);
    }

    @Override
    public IFolder getContainerChildren(PortalSiteContext context, String parentPath) {
        return PortalDataProvider.getContainerChildren(context, parentPath);
    }

    @Override
    public ArrayList<JSWikiSpaceNode> getWikiSpacesAndPages(PortalSiteContext context) {
        return WikiTreeProvider.getSpacesAndPages(context);
    }

    @Override
    public JSWikiSpaceNode getWikiPages(String fullSpaceId, PortalSiteContext context) {
        return WikiTreeProvider.getPages(fullSpaceId, context);
    }

    @Override
    public ProjectTreeData getProjectTree() {

        // The project tree is built inside doOutsideBaseline, and the cast turns that call's
        // result back into ProjectTreeData.
        return (ProjectTreeData) trackerService.getDataService().doOutsideBaseline(new RunnableWEx<ProjectTreeData>() {

            @Override
            public ProjectTreeData runWEx() throws Exception {
                return ProjectTreeProvider.getProjectTree();
            }
        });
    }

    @Override
    public ArrayList<LinkedHashMap<IScope, ProjectData>> getRecentlyVisitedAndFavourites() {
        return ProjectTreeProvider.getRecentlyVisitedAndFavourites();
    }

    @Override
    public ArrayList<JSSlave> listSlaves() {
        return ProjectTreeProvider.listSlaves();
    }

    @Override
    public RepoBrowserData getProjectPaths() {
        // TransactionalExecuter.execute runs executeImpl and hands back its return value, here the
        // repository path data.
        return new TransactionalExecuter<RepoBrowserData>() {

            @Override
            public RepoBrowserData executeImpl() {
                return RepoBrowserDataProvider.getProjectPaths();
            }
        }.execute();
    }

    @Override
    public ArrayList<JSHat> getViews(PortalSiteContext context) {
        ArrayList<JSHat> result = new ArrayList<JSHat>();
        // For a project scope this is the project's context; without a project id it is whatever
        // context the scope maps to, and that context alone supplies the views.
        IContextId context2 = PObjectDataProvider.scopeToContextId(context.getScope());
        if (context.getScope().getProjectId() != null) {
            // Repository-level views are read from the global context named "default", apart from
            // the project's own context.
            IContextId contextRepository = ContextId.getGlobalContextId("default");

            ArrayList<JSHat> repositoryHats = HatService.getDefinedHats(contextRepository);
            ArrayList<JSHat> projectHats = HatService.getDefinedHats(context2);

            // Despite its name, this list collects the ids of project-level views so that
            // repository views with the same id can be skipped later.
            ArrayList<String> repositoryHatsIds = new ArrayList<String>();

            // Project views go first in the result, so for project "P" with views "bugs" and a
            // repository with "bugs" and "all", the result is P's "bugs" followed by the
            // repository's "all" alone.
            for (Object savedHatObject : projectHats) {
                JSHat savedHat = (JSHat) savedHatObject;
                JSHat extended = extendView(context2, savedHat, false);
                // The scope value tells the client which level a view belongs to; it is set after
                // extendView has already built the copy.
                extended.setValue("scope", JSHat.LOCATION_PROJECT);
                repositoryHatsIds.add(extended.id);
                result.add(extended);
            }

            for (Object savedHatObject : repositoryHats) {
                JSHat savedHat = (JSHat) savedHatObject;
                JSHat extended = extendView(context2, savedHat, false);
                // A repository view shown in a project scope gets a cannot-remove message, since
                // it must be deleted at repository level.
                extended.setCannotRemoveMsg(Localization.getString("administration.message.deleteThisViewOnRepositoryLevel"));
                extended.setValue("scope", JSHat.LOCATION_REPOSITORY);
                // Ids are compared after extendView, so a null-id default view on both levels
                // meets as "_default", and the project one wins.
                if (!repositoryHatsIds.contains(extended.id)) {
                    result.add(extended);
                }
            }

        } else {
            // Outside a project, only the views of the scope's own context are listed, all marked
            // as repository views.
            ArrayList<JSHat> repositoryHats = HatService.getDefinedHats(context2);

            for (Object savedHatObject : repositoryHats) {
                JSHat savedHat = (JSHat) savedHatObject;
                JSHat extended = extendView(context2, savedHat, false);
                extended.setValue("scope", JSHat.LOCATION_REPOSITORY);
                result.add(extended);
            }
        }
        return result;
    }

    /**
     * Finds a single view by id among all hats defined for the context and returns it extended, or
     * null when nothing matches.
     */
    private static JSHat getView(String id, IContextId context) {
        // "_default" is the id extendView gives to the view whose stored id is null, so it is
        // mapped back to null before the search.
        if ("_default".equals(id)) {
            id = null;
        }
        ArrayList<JSHat> hats = HatService.getAllDefinedHats(context);

        for (Object savedHatObject : hats) {
            JSHat savedHat = (JSHat) savedHatObject;
            if (id == null) {
                // With a null id only the stored default view matches; the first match in list
                // order is the one returned.
                if (savedHat.getId() == null) {
                    return extendView(context, savedHat, false);
                }
            } else {
                if (id.equals(savedHat.getId())) {
                    return extendView(context, savedHat, false);
                }
            }
        }
        return null;
    }

    /**
     * Builds an editable JSHat from a stored one: a new hat with the same id and name receives the
     * original's values, then gets its id, role values, role editor, allowed roles and modify
     * rights. newHat marks a template for creating a view, whose id is editable and whose roles
     * are not loaded.
     */
    private static JSHat extendView(IContextId contextId, JSHat originalHat, boolean newHat) {
        JSHat hat2 = new JSHat(originalHat.getId(), originalHat.getName(), null);
        originalHat.copyValuesTo(hat2);
        // A stored view with a null id is the default one; it is renamed "_default", and when the
        // context belongs to no project it also gets a cannot-remove message.
        if (hat2.getId() == null && !newHat) {
            hat2.id = "_default";
            IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
            if (project == null) {
                hat2.setCannotRemoveMsg(Localization.getString("administration.message.defaultViewCannotBeRemoved"));
            }
        }
        // The id is mirrored into the values map, which saveView later reads through
        // getValue("id") to reload the view.
        hat2.setValue("id", hat2.id);
        if (!newHat) {
            ArrayList<JSRole> roles = new ArrayList<JSRole>();
            LinkedHashSet<String> hatsRoles = HatService.getRolesDefinedToHat(contextId, hat2.getId());
            // When no roles are defined for the view, the "roles" value is left as copied from the
            // original.
            if (hatsRoles != null) {
                for (Object roleObject : hatsRoles) {
                    String roleId = (String) roleObject;
                    JSRole jsRole = new JSRole();
                    jsRole.setId(roleId);
                    roles.add(jsRole);
                }
                hat2.setValue("roles", roles);
            }
        } else {
            // A new view's id can be typed in by the user, while existing views keep the id they
            // have.
            hat2.setEditorEnum("id", JSEditorEnum.JSTextEditor);
        }
        hat2.setEditorEnum("roles", JSEditorEnum.JSRoleListEditor);
        // The allowed roles are the global roles followed by the context's roles; a role present
        // in both lists is offered twice.
        Collection<String> projectRoles = securityService.getContextRoles(contextId);
        Collection<String> globalRoles = securityService.getGlobalRoles();
        ArrayList<JSRole> roles = new ArrayList<JSRole>();
        for (Object projectRoleObject : globalRoles) {
            String projectRole = (String) projectRoleObject;
            JSRole jsRole = new JSRole();
            jsRole.setId(projectRole);
            roles.add(jsRole);
        }
        for (Object projectRoleObject : projectRoles) {
            String projectRole = (String) projectRoleObject;
            JSRole jsRole = new JSRole();
            jsRole.setId(projectRole);
            roles.add(jsRole);
        }
        hat2.setAllowedValues("roles", new ListAllowedValues(roles));

        // Rights are checked against the project of the context, so a view stays editable only for
        // users with change access there.
        IProject project = projectService.getProjectForContextId(contextId);
        if (!AdministrationPolicy.haveChangeAccess(project)) {
            hat2.setCannotModify();
        }
        return hat2;
    }

    @Override
    public boolean saveShortcut(final JSShortcutData shortcut, final IScope scope, final boolean overwrite) {
        // The Boolean from execute is unboxed, so a null result would throw NullPointerException
        // here.
        return new TransactionalExecuter<Boolean>() {

            @Override
            public Boolean executeImpl() {
                return ShortcutsProvider.saveShortcut(shortcut, scope, overwrite);
            }
        }.execute().booleanValue();
    }

    @Override
    public JSShortcutPermisions getShortcutPermisions(final String projectId) {
        return new TransactionalExecuter<JSShortcutPermisions>() {

            @Override
            public JSShortcutPermisions executeImpl() {
                return ShortcutsProvider.getShortcutPermisions(projectId);
            }
        }.execute();
    }

    @Override
    public ShortcutsData updateShortcuts(final IScope scope, final ArrayList<JSShortcutData> removed, final ArrayList<JSEditedShortcutData> editedExisting) {
        // The update runs in its own transaction first; only after it returns is the shortcut data
        // read back in a second transaction, so the client gets the new state in one call.
        TransactionalExecuter.executeInTransaction(new Runnable() {

            @Override
            public void run() {
                ShortcutsProvider.updateShortcuts(scope, removed, editedExisting);
            }
        });
        return new TransactionalExecuter<ShortcutsData>() {

            @Override
            public ShortcutsData executeImpl() {
                return ShortcutsProvider.getShortcutsData(scope);
            }
        }.execute();
    }

    @Override
    public ShortcutsData deleteUserFavoritesShortcuts(final IScope scope) {
        // Same pattern as updateShortcuts: the user's favorite shortcuts are deleted first, then
        // the scope's shortcuts are reloaded in a separate transaction.
        TransactionalExecuter.executeInTransaction(new Runnable() {

            @Override
            public void run() {
                ShortcutsProvider.deleteUserFavoritesShortcuts(scope);
            }
        });
        return new TransactionalExecuter<ShortcutsData>() {

            @Override
            public ShortcutsData executeImpl() {
                return ShortcutsProvider.getShortcutsData(scope);
            }
        }.execute();
    }

    @Override
    public ArrayList<JSSavedQuery> saveQuery(String prototypeName, final int scope, final String projectId, final String name, final String query) {
        // The query is stored in one transaction, and the project's saved queries are then
        // reloaded in another and returned.
        TransactionalExecuter.executeInTransaction(new Runnable() {

            @Override
            public void run() {
                SavedQueriesDataProvider.saveQuery(scope, projectId, null, name, query, false);
            }
        });
        // The raw ArrayList casts adapt the provider's return type to ArrayList<JSSavedQuery> and
        // are unchecked.
        return (ArrayList) new TransactionalExecuter<ArrayList<JSSavedQuery>>() {

            @Override
            public ArrayList<JSSavedQuery> executeImpl() {
                return (ArrayList) SavedQueriesDataProvider.loadSavedQueries(projectId);
            }
        }.execute();
    }

    @Override
    public ArrayList<JSSavedQuery> loadSavedQueries(final String projectId) {
        return (ArrayList) new TransactionalExecuter<ArrayList<JSSavedQuery>>() {

            @Override
            public ArrayList<JSSavedQuery> executeImpl() {
                return (ArrayList) SavedQueriesDataProvider.loadSavedQueries(projectId);
            }
        }.execute();
    }

    @Override
    public void updateSavedQueries(final String projectId, final ArrayList<JSSavedQuery> queriesToSave, final ArrayList<JSSavedQuery> queriesToRemove) {
        // Saving and removing run as two separate transactions in this order, so if the removal
        // throws, the saved queries have already been written.
        TransactionalExecuter.executeInTransaction(new Runnable() {

            @Override
            public void run() {
                // Queries are saved under the fixed type name "WorkItem".
                SavedQueriesDataProvider.saveQueries("WorkItem", projectId, queriesToSave);
            }
        });
        TransactionalExecuter.executeInTransaction(new Runnable() {

            @Override
            public void run() {
                SavedQueriesDataProvider.removeSavedQueries(projectId, queriesToRemove);
            }
        });
    }

    @Override
    public JSHat saveView(final JSHat hat, final Map<String, Object> changedValues, final PortalSiteContext portalSiteContext, final boolean isNewHat) {
        // Saves a view in one transaction: for a new view its folder is created, then its roles
        // are stored when they changed, and finally the view is read back with getView.
        return new TransactionalExecuter<JSHat>() {

            @Override
            public JSHat executeImpl() {
                IContextId contextId = PObjectDataProvider.scopeToContextId(portalSiteContext.getScope());
                if (isNewHat) {
                    ILocation location = null;
                    // A project view lives under the project's location; without a project, under
                    // the root of the repository named "default".
                    if (portalSiteContext.getScope().getProjectId() != null) {
                        ITrackerProject trackerProject = trackerService.getTrackerProject(portalSiteContext.getScope().getProjectId());
                        location = trackerProject.getLocation();
                    } else {
                        location = Location.getLocationWithRepository("default", "/");
                    }
                    // hatFolderName rejects ids that are not a single folder name, so the folder
                    // stays directly under .cydevia/hats.
                    ILocation hatsLocation = location.append(".cydevia/hats/" + hatFolderName((String) changedValues.get("id")));
                    repositoryService.getConnection(location).makeFolders(hatsLocation);
                }
                // Roles are touched only when the client sent a "roles" change; otherwise the
                // stored role configuration stays as it is.
                if (changedValues.containsKey("roles")) {
                    @SuppressWarnings("unchecked")
                    ArrayList<JSRole> newRoles = (ArrayList<JSRole>) changedValues.get("roles");
                    if (newRoles != null) {
                        RolesConfig roles = new RolesConfig();
                        for (Object roleObject : newRoles) {
                            JSRole role = (JSRole) roleObject;
                            // Roles without an id or marked removed are left out, so a list
                            // holding only removed roles counts as empty.
                            if (role.getId() != null && !role.isRemoved()) {
                                roles.addRole(role.getId());
                            }
                        }
                        // An empty role set is saved as a null configuration, the same as when the
                        // client sent null for the roles.
                        if (roles.getRoles().size() > 0) {
                            // A new view is keyed by the id typed by the user, an existing one by
                            // the hat's own id.
                            HatService.saveRolesConfig(isNewHat ? (String) changedValues.get("id") : hat.getId(), contextId, roles);
                        } else {
                            HatService.saveRolesConfig(isNewHat ? (String) changedValues.get("id") : hat.getId(), contextId, null);
                        }
                    } else {
                        HatService.saveRolesConfig(isNewHat ? (String) changedValues.get("id") : hat.getId(), contextId, null);
                    }
                }
                // For an existing view the id comes from the "id" value set by extendView, so a
                // default view is found again through "_default".
                return PortalDataServiceImpl.getView(isNewHat ? (String) changedValues.get("id") : (String) hat.getValue("id"), contextId);
            }
        }.execute();
    }

    @Override
    public JSHat getViewTemplate(String projectId) {
        // A project id picks that project's context; without one the global "default" context is
        // used, as in getViews.
        IContextId context = null;
        if (projectId != null) {
            ITrackerProject project = trackerService.getTrackerProject(projectId);
            context = project.getContextId();
        } else {
            context = ContextId.getGlobalContextId("default");
        }
        // The template is a blank JSHat extended as a new view, so its id is editable, no stored
        // roles are loaded, and the role choices come from this context.
        return extendView(context, new JSHat(), true);
    }

    @Override
    public String deleteView(final String id, final PortalSiteContext portalSiteContext) {
        // The view's folder is found with the same location rules as in saveView and deleted in
        // one transaction.
        new TransactionalExecuter<Void>() {

            @Override
            public Void executeImpl() {
                ILocation location = null;
                if (portalSiteContext.getScope().getProjectId() != null) {
                    ITrackerProject trackerProject = trackerService.getTrackerProject(portalSiteContext.getScope().getProjectId());
                    location = trackerProject.getLocation();
                } else {
                    location = Location.getLocationWithRepository("default", "/");
                }
                ILocation hatToDelete = location.append(".cydevia/hats/" + hatFolderName(id));
                repositoryService.getConnection(location).delete(hatToDelete);
                return null;
            }
        }.execute();
        // The result is null on every return; errors reach the client only as exceptions.
        return null;
    }

    /**
     * Accepts an id only if it can be used as one folder name: "team" passes, while "", ".", "..",
     * "a/b" and "a\b" throw IllegalArgumentException; null is returned as it is.
     */
    private static String hatFolderName(String id) {
        if (id != null && (id.isEmpty() || id.contains("/") || id.contains("\\") || ".".equals(id) || "..".equals(id))) {
            throw new IllegalArgumentException("Invalid view id: " + id);
        }
        return id;
    }

    @Override
    public SearchData doSearch(final SearchData input) {
        // The search runs inside a transaction and returns the SearchData the provider fills in.
        return new TransactionalExecuter<SearchData>() {

            @Override
            public SearchData executeImpl() {
                return PortalDataProvider.doSearch(input);
            }
        }.execute();
    }

    @Override
    public boolean projectsInvalidateNeeded(String currentProjectTreeSequenceNumber) {
        // The client sends the project tree sequence number it holds, and the provider decides
        // whether the tree must be reloaded.
        return ProjectTreeProvider.invalidateNeeded(currentProjectTreeSequenceNumber);
    }

    @Override
    public boolean clearAllUICustomizationData() {
        // Like saveUICustomizationData, this returns true on every return, so failures show only
        // as exceptions.
        UICustomizationDataProvider.clearData();
        return true;
    }
}
