/*
 * Supplies the portal header and navigation with labels, icons and URL hashes. It reads the
 * current context, scope and page from the NavigationControler singleton and navigates by handing
 * hashes back to it. Favourite and recent scopes come from an RPC that runs after each page change
 * to a new hash, and they are turned into popup menu items. The current baseline is resolved
 * through a second RPC service only when the scope has a project. Project names are cached in
 * static fields, so all instances share one cache keyed by project id.
 */
package com.cydevia.portal.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.BaselinesDataService;
import com.cydevia.alm.ui.client.tracker.BaselinesDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.base.FavoritesRecentData;
import com.cydevia.alm.ui.client.widgets.base.IPortalBaseProvider;
import com.cydevia.alm.ui.client.widgets.base.ISettingsDataProvider;
import com.cydevia.alm.ui.client.widgets.basic.PopupButton;
import com.cydevia.alm.ui.shared.ProjectData;
import com.cydevia.alm.ui.shared.portal.ContextDataWrapper;
import com.cydevia.portal.internal.shared.navigation.JSSlave;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.navigation.ProjectSelectorDialog;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("nls")
public class PortalBaseProvider implements IPortalBaseProvider {

    private ProjectSelectorDialog projectSelector;

    /**
     * Shared by all instances: the project id whose name was last read from the context data, and
     * that name. getCurrentProjectName returns the cached name while the id still matches.
     */
    private static Object lastProjectId;
    private static String lastProjectName;
    private final PortalDataServiceAsync portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));
    /**
     * Set by setFavoritesRecentCallback and called with each FavoritesRecentData built from an RPC
     * reply.
     */
    private IPortalBaseProvider.ICallback<FavoritesRecentData> favoritesRecentCallback;
    /**
     * Hash of the page for which favourites and recents were last requested. A page change to the
     * same hash skips the RPC.
     */
    private String lastUrlHash;
    /**
     * Key under which the navigator width is read from UICustomizationManager.
     */
    private static final String NAVIGATOR_WIDTH = "navigator_width"; //$NON-NLS-1$
    private final BaselinesDataServiceAsync baselinesService = (BaselinesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(BaselinesDataService.class));

    public void showProjectSelector() {
        // Unregisters the previous dialog so only the newly created one stays registered with the
        // top-level window.
        if (projectSelector != null) {
            JWindow.getTopLevelWindow().unRegisterChild(projectSelector);
        }
        projectSelector = new ProjectSelectorDialog();
        JWindow.getTopLevelWindow().registerChild(projectSelector);
        projectSelector.show();
    }

    public void goToContextHome() {
        String urlHash = getContextHomeUrlHash();
        if (urlHash == null) {
            return;
        }
        NavigationControler.getInstance().navigate(urlHash);
    }

    /**
     * Returns null when there is no context or scope, which makes goToContextHome do nothing.
     */
    public String getContextHomeUrlHash() {
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        if (context == null || context.getScope() == null) {
            return null;
        }
        // Derives from the current context one for the 'projects' perspective. The hash is then
        // built with null page and null parameters.
        context = context.getContextForPerspective("projects");
        return PortalService.getPortal().createUrlHash(context, null, null);
    }

    public void goToPortalHome() {
        // replace swaps the current history entry instead of adding a new one.
        Window.Location.replace(getPortalHomeUrlHash());
    }

    public String getPortalHomeUrlHash() {
        String loc = Window.Location.getHref();
        // For an href 'a#b', ix is 1 and the result is 'a#/home'. For an href 'a' with no '#', the
        // result is 'a#'.
        int ix = loc.indexOf('#');
        return ix < 0 ? loc + "#" : loc.substring(0, ix + 1) + "/home";
    }

    public String getContextLabel() {
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        if (context == null || context.getScope() == null) {
            return null;
        }

        IScope scope = context.getScope();
        String result = null;
        // For a project scope, the cached project name is preferred, falling back to the raw
        // project id when no name is known.
        if (scope.getProjectId() != null) {
            result = getCurrentProjectName();
            if (result == null) {
                result = scope.getProjectId();
            }
        } else {
            String groupPath = scope.getProjectGroupPath();
            // With no group path, the label is the current slave's label plus the localized
            // repository word when a slave exists, else the default repository text.
            if (groupPath == null || groupPath.length() == 0) {
                JSSlave currentSlave = Workbench.getInstance().getInitData().currentSlave;
                if (currentSlave != null) {
                    result = currentSlave.label + " " + Localization.getString("definition.repository");
                } else {
                    result = Localization.getString("definition.defaultRepository");
                }
            } else {
                result = JSSharedUtil.removeSlashes(groupPath);
                // Keeps only the last path segment when the slash is neither first nor last. For
                // example, 'a/b' gives index 1 and result 'b'. A slash at index 0 or at the end
                // leaves the text as it is.
                int index = result.lastIndexOf('/');
                if (index > 0 && index + 1 < result.length()) {
                    result = result.substring(index + 1);
                }
            }
        }
        return result;
    }

    public static String getCurrentProjectName() {
        // Requires a current context with a scope; neither is null-checked here.
        String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
        // areEqual compares the id with the cached one; on a match the cached name is returned
        // without reading context data.
        if (JSSharedUtil.areEqual(projectId, lastProjectId)) { // just a cache
            return lastProjectName;
        }
        Map<String, PortalSite.IContextData> contextData = NavigationControler.getInstance().getContextData();
        // Without context data it returns null and leaves the cache untouched, so the next call
        // tries again.
        if (contextData == null) {
            return null;
        }
        lastProjectId = projectId;
        // The 'projectName' entry is cast to ContextDataWrapper, and its text becomes the cached
        // name.
        lastProjectName = ((ContextDataWrapper) contextData.get("projectName")).getTextData();
        return lastProjectName;
    }

    public String getContextTypeLabel() {

        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        if (context == null || context.getScope() == null) {
            return null;
        }
        IScope scope = context.getScope();
        String result = null;
        // Same three-way split as getContextLabel, but it yields a localized kind word: project,
        // default repository, or project group.
        if (scope.getProjectId() != null) {
            result = Localization.getString("definition.project");
        } else {
            String groupPath = scope.getProjectGroupPath();
            if (groupPath == null || groupPath.isEmpty()) {
                result = Localization.getString("definition.defaultRepository");
            } else {
                result = Localization.getString("portal.header.projectGroup");
            }

        }
        return result;
    }

    public void goToSiteSearch(String text, boolean everywhere) {
        String url = null;

        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        String projectId = context.getScope().getProjectId();
        // The LinkedHashMap keeps 'query' first, followed by 'everywhere' only when requested, in
        // that order in the hash. The current context must have a scope.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("query", text);
        if (everywhere) {
            parameters.put("everywhere", "true");
        }
        // The hash from createSiteSearchUrlHash is prefixed with '#' before navigate is called.
        url = "#" + PortalService.getPortal().createSiteSearchUrlHash(projectId, context.getBaseline(), parameters);

        NavigationControler.getInstance().navigate(url);
    }

    public void filterNavigation(String filterText) {
        Navigator.getInstance().setFilter(filterText);
    }

    public void addPageChangedCallback(final Command command) {
        // Each call adds a new listener, so the command runs after every page the controller
        // displays.
        NavigationControler.getInstance().addListener(new NavigationControler.IListener() {

            public void newPageDisplayed() {
                command.execute();
            }
        });
    }

    public boolean isProjectContext() {
        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        if (currentContext == null || currentContext.getScope() == null) {
            return false;
        }
        // True only when a context and scope exist and the scope carries a project id.
        if (NavigationControler.getInstance().getCurrentContext().getScope().getProjectId() != null) {
            return true;
        }
        return false;
    }

    public boolean isRepositoryContext() {
        return NavigationControler.getInstance().isRepositoryContext();
    }

    public String getAvatarImage() {
        return Workbench.getInstance().getInitData().user.getAvatarURL();
    }

    public String getUserName() {
        return Workbench.getInstance().getInitData().user.getLabel();
    }

    public void goToUserAccount() {
        // Builds a hash for the 'user' page with the logged-in user's id. That is the same page id
        // isUserAccount checks for.
        String hash = "page:user?id=" + Workbench.getInstance().getInitData().user.getId();
        NavigationControler.getInstance().navigate(hash);

    }

    public void goToMyCydevia() {
        NavigationControler.getInstance().navigate(getMyCydeviaUrl());
    }

    public @NotNull
    String getMyCydeviaUrl() {
        IScope scope = NavigationControler.getInstance().getCurrentContext().getScope();
        return PortalService.getPortal().createUserDashboardUrlHash(scope, null);
    }

    public boolean isMyCydevia() {
        IPage currentPage = NavigationControler.getInstance().getCurrentPage();
        if (currentPage == null) {
            return false;
        }
        String pageId = currentPage.getID();
        // True only when a page is shown and its id equals this literal.
        return "mypolarion".equals(pageId);
    }

    public boolean isUserAccount() {
        IPage currentPage = NavigationControler.getInstance().getCurrentPage();
        if (currentPage == null) {
            return false;
        }
        String pageId = currentPage.getID();
        return "user".equals(pageId);
    }

    public ISettingsDataProvider getSettingDataProvider() {
        // Returns a new SettingsDataProvider on each call.
        return new SettingsDataProvider();
    }

    public void setFavoritesRecentCallback(final IPortalBaseProvider.ICallback<FavoritesRecentData> callback) {
        this.favoritesRecentCallback = callback;
        // Each call registers one more listener. All of them deliver through the field, so the
        // callback set last receives every reply.
        NavigationControler.getInstance().addListener(new NavigationControler.IListener() {
            public void newPageDisplayed() {
                String currentUrlHash = NavigationControler.getInstance().getCurrentPage().getUrlHash();
                // The first page always triggers the RPC, since lastUrlHash starts null.
                if (lastUrlHash != null && lastUrlHash.equals(currentUrlHash)) {
                    return;
                }
                // Stored before the reply arrives, so showing the same hash again while the
                // request is pending also skips.
                lastUrlHash = currentUrlHash;
                portalService.getRecentlyVisitedAndFavourites(new RPCRegisteredCallback<ArrayList<LinkedHashMap<IScope, ProjectData>>>() {

                    @Override
                    public void callback(ArrayList<LinkedHashMap<IScope, ProjectData>> result) {
                        handleFavoritesRecentCallback(result);
                    }
                });
            }
        });

    }

    /**
     * result holds two maps keyed by scope: index 0 has the recently visited entries and index 1
     * the favourites.
     */
    protected void handleFavoritesRecentCallback(ArrayList<LinkedHashMap<IScope, ProjectData>> result) {
        ArrayList<PopupButton.Item> favorites = new ArrayList<PopupButton.Item>();
        ArrayList<PopupButton.Item> recent = new ArrayList<PopupButton.Item>();

        LinkedHashMap<IScope, ProjectData> oldRecent = result.get(0);
        LinkedHashMap<IScope, ProjectData> oldFavorites = result.get(1);
        Map<IScope, ProjectData> oldRecent2 = new LinkedHashMap<IScope, ProjectData>();
        oldRecent2.putAll(oldRecent);
        // Removes from the recent map every scope that is also a favourite, so such a scope
        // appears only under favourites. The map from the reply is changed in place.
        filterAndSort(oldRecent, oldFavorites);
        String tooltip = null;
        String label = null;

        // Favorites
        if (oldFavorites != null && oldFavorites.size() > 0) {
            List<IScope> favScopes = new ArrayList<IScope>();
            favScopes.addAll(oldFavorites.keySet());
            for (int i = 0; i < favScopes.size(); i++) {
                // Declared final per iteration so that each menu item's command navigates to its
                // own scope.
                final IScope scope = favScopes.get(i);
                ProjectData data = oldFavorites.get(scope);
                // The full path becomes the tooltip and the name the label. getIconScope picks the
                // icon from the kind of scope.
                tooltip = data.getFullPath();
                label = data.getName();
                PopupButton.Item item = new PopupButton.Item(label, tooltip, getIconScope(scope), "menuItemIcon", new Command() {
                    public void execute() {
                        NavigationControler.getInstance().navigateToScope(scope);
                    }
                });
                favorites.add(item);
            }
        }

        // Recently visited
        if (oldRecent != null && oldRecent.size() > 0) {
            for (Object element : oldRecent.keySet()) {
                final IScope scope = (IScope) element;
                ProjectData data = oldRecent.get(scope);
                tooltip = data.getFullPath();
                label = data.getName();
                PopupButton.Item item = new PopupButton.Item(label, tooltip, getIconScope(scope), "menuItemIcon", new Command() {
                    public void execute() {
                        NavigationControler.getInstance().navigateToScope(scope);
                    }
                });
                recent.add(item);
            }
        }
        // Both lists are delivered even when they are empty.
        favoritesRecentCallback.callback(new FavoritesRecentData(favorites, recent));
    }

    /**
     * Project scopes get the closed-project icon. Scopes without a project get the repository icon
     * when the group path is null or empty, and the project-group icon otherwise.
     */
    private String getIconScope(IScope scope) {
        String iconUrl = "/cydevia/ria/images/projectlist/project_closed.gif";
        if (scope.getProjectId() == null) {
            String groupPath = scope.getProjectGroupPath();
            if (groupPath == null || groupPath.length() == 0) {
                iconUrl = "/cydevia/ria/images/repository_persp.gif";
            } else {
                iconUrl = "/cydevia/ria/images/projectlist/project_group_closed.gif";
            }
        }
        return iconUrl;
    }

    /**
     * Removes from recents each key equal to a favourite key and leaves the order of the remaining
     * entries unchanged. Keys are gathered in toRemove first, so the recents map is not changed
     * while its key set is being iterated.
     */
    private void filterAndSort(Map<IScope, ProjectData> recents, Map<IScope, ProjectData> favourites) {
        List<IScope> toRemove = new ArrayList<IScope>();
        for (Object element : favourites.keySet()) {
            final IScope favScope = (IScope) element;

            for (Object element2 : recents.keySet()) {
                final IScope scope = (IScope) element2;
                if (scope.equals(favScope)) {
                    toRemove.add(scope);
                }
            }
        }

        for (Object element : toRemove) {
            final IScope scope = (IScope) element;
            recents.remove(scope);
        }

    }

    public int getSplitterPosition() {
        Integer width = (Integer) UICustomizationManager.getData(NAVIGATOR_WIDTH);
        // A missing or zero saved width falls back to 242. For example, no stored value gives 242,
        // while a stored 300 gives 300.
        if (width == null || width == 0) {
            width = 242;
        }
        return width;
    }

    public boolean isMSIE() {
        return JSUtil.isMSIE;
    }

    public void getCurrentBaseline(final IPortalBaseProvider.ICallback<JSBaseline> callback) {
        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        final String currentBaselineId = currentContext != null ? currentContext.getBaseline() : null;
        // Three outcomes: without a context or baseline the result is null. A baseline outside a
        // project becomes JSBaseline.fromRevision of its id. Inside a project it is loaded by RPC,
        // falling back to fromRevision when the reply is null.
        if (currentBaselineId == null) {
            callback.callback(null);
            return;
        }

        String currentProjectId = currentContext.getScope().getProjectId();
        if (currentProjectId == null) {
            callback.callback(JSBaseline.fromRevision(currentBaselineId));
            return;
        }

        baselinesService.loadBaseline(currentProjectId, currentBaselineId, new RPCRegisteredCallback<JSBaseline>() {
            @Override
            public void callback(JSBaseline result) {
                callback.callback(result != null ? result : JSBaseline.fromRevision(currentBaselineId));
            }
        });
    }

    public void leaveBaseline() {
        IPage currentPage = NavigationControler.getInstance().getCurrentPage();
        // Takes the context of the site owning the current page and passes null as the baseline to
        // build the hash for that page.
        PortalSiteContext context = currentPage.getPortalSite().getContext();
        String urlHash = PortalService.getPortal().createUrlHashForBaseline(context, currentPage, null);
        NavigationControler.getInstance().navigate(urlHash);
    }

    public boolean isAdministrationContext() {
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        // True only when a context exists and its perspective is 'administration'.
        if (context != null && "administration".equals(context.getPerspective())) {
            return true;
        }
        return false;
    }

    public void goToGlobalAdministration() {
        NavigationControler.getInstance().navigate(getGlobalAdministrationUrlHash());
    }

    public String getGlobalAdministrationUrlHash() {
        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        if (currentContext != null) {
            // Swaps the scope for a project group scope with an empty path, the case
            // getContextTypeLabel labels as the default repository. The current page path and
            // parameters are kept.
            PortalSiteContext newContext = currentContext.getContextForScope(new ProjectGroupScope(""));
            IPage currentPage = NavigationControler.getInstance().getCurrentPage();
            return PortalService.getPortal().createUrlHash(newContext, currentPage.getPath(), currentPage.getParameters());
        }
        return null;
    }
}
