/*
 * Builds the wiki navigation tree for a portal project. For each wiki space it merges classic wiki
 * pages, readable rich pages and readable non-old-style modules into one list of page nodes sorted
 * by title without regard to case. The nodes hang under the wiki folder for the default space, or
 * under a per-space folder otherwise. Wiki page data comes through the static accessor, which set
 * must install before getWikiPages or any tree-building method runs. set also routes
 * TreeProviderUtils space lookups back through that accessor, and getSpaces(String) reads them
 * from there. The tracker and administration services are looked up once, when the class is
 * initialised.
 */
package com.cydevia.portal.internal.server.navigation;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.FolderUtils;
import com.cydevia.alm.tracker.internal.TreeProviderUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.portal.internal.shared.navigation.Folder;
import com.cydevia.portal.internal.shared.navigation.HTMLPage;
import com.cydevia.portal.internal.shared.navigation.JSPage;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.internal.shared.navigation.PageDocumentInfo;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiTreeProvider {
    

    
    /**
     * Stores the accessor and registers an adapter with TreeProviderUtils. The adapter reads the
     * static field on every call, so a later call to set also changes what TreeProviderUtils gets
     * for spaces.
     */
    public static void set(@NotNull IWikiServiceAccessor wikiServiceAccessor) {
        WikiTreeProvider.wikiServiceAccessor = wikiServiceAccessor;
        TreeProviderUtils.set(new TreeProviderUtils.IWikiServiceAccessor() {
            @Override
            @NotNull
            public Collection<String> getSpaces(@Nullable String projectId) {
                return WikiTreeProvider.wikiServiceAccessor.getSpaces(projectId);
            }
                            
        });
    }

    /**
     * Abstraction over wiki storage. In the shown code, only getPages is called here, by
     * getWikiPages, and getSpaces is called through the TreeProviderUtils adapter.
     */
    public interface IWikiServiceAccessor {
        
        String KEY_TITLE_OR_NAME = "titleOrName"; //$NON-NLS-1$
        
        String KEY_SPACE_TITLE_OR_NAME = "spaceTitleOrName"; //$NON-NLS-1$
        
        String KEY_SPACE_TITLE = "spaceTitle"; //$NON-NLS-1$
        
        String KEY_TITLE = "title"; //$NON-NLS-1$

        @NotNull
        Collection<String> getSpaces(@Nullable String projectId);
        
        Collection<PageDocumentInfo> getPages(String projectId, String spaceId);
        
        Map<String, Object> getPage(String projectId, String spaceId, String pageName);
        
        List<Map<String, Object>> searchPages(String projectId, String sortKey, String spaceId, String pageName, int limit);

        void updateWikiPageTitle(@Nullable String projectId, @Nullable String spaceId, @NotNull String pageName, @Nullable String newTittle);
    }
    
    /**
     * Stays null until set runs; calling getWikiPages before then dereferences null and throws
     * NullPointerException.
     */
    public static IWikiServiceAccessor wikiServiceAccessor;
    
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    private static IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);

    /**
     * Full variant: every space node gets its page list and, when an overview rich page exists, a
     * Home page.
     */
    public static ArrayList<JSWikiSpaceNode> getSpacesAndPages(PortalSiteContext context) {
        return getSpacesAndPages(context, true);
    }

    /**
     * With pages false, each node only gets id and title and its pages list stays unassigned. The
     * portal site and root wiki page are still built, so the administration read check in
     * createPortalSite runs either way.
     */
    private static ArrayList<JSWikiSpaceNode> getSpacesAndPages(PortalSiteContext context, boolean pages) {
        PortalSite site = createPortalSite(context);
        HTMLPage rootWikiPage = TopicDataProvider.createWikiPage(site, true);
        Folder wikiFolder = WikiNavigationHelper.createWikiFolder();

        ArrayList<JSWikiSpaceNode> result = new ArrayList<JSWikiSpaceNode>();
        String projectId = context.getScope().getProjectId();

        Collection<String> spaces = getSpaces(projectId);
        for (String space : spaces) {

            JSWikiSpaceNode spaceNode = new JSWikiSpaceNode();
            spaceNode.id = space;
            // The folder title is what the final sort compares, so the folder returned for each
            // space is dereferenced here without a check.
            spaceNode.title = FolderUtils.getFolder(projectId, space).getTitleOrName();

            if (pages) {
                spaceNode.pages = new ArrayList<IPage>();

                // Default-space content is placed directly under the wiki folder, while every
                // other space gets its own folder below it.
                if (WikiNavigationHelper.isDefaultSpace(space)) {
                    // Create wiki pages and modules under wiki node
                    getPagesAndModules(projectId, spaceNode, rootWikiPage, wikiFolder);
                    if (TopicDataProvider.existsRichPageOverviewPage(projectId, space)) {
                        // The Home page is built after the listing, so it is not in
                        // spaceNode.pages. It is still added to the folder's children as a side
                        // effect of createPageForRichPage.
                        spaceNode.spacePage = createPageForRichPage(space, "Home", TopicDataProvider.getHomeTopicLabel(), site, wikiFolder, true);
                    }
                }
                else {
                    // Create the space folder under wiki node
                    Folder spaceFolder = WikiNavigationHelper.createSpaceFolder(wikiFolder, space);
                    // The title must be set before getPagesAndModules, because
                    // createPageForRichPage copies the folder title into each rich page's space
                    // title.
                    spaceFolder.setTitle(spaceNode.title);

                    // Create wiki pages and modules under the space folder
                    getPagesAndModules(projectId, spaceNode, rootWikiPage, spaceFolder);
                    if (TopicDataProvider.existsRichPageOverviewPage(projectId, space)) {
                        spaceNode.spacePage = createPageForRichPage(space, "Home", TopicDataProvider.getHomeTopicLabel(), site, spaceFolder, true);
                    }
                }
            }
            result.add(spaceNode);
        }
        // A default space sorts ahead of any other space; the rest compare by title ignoring case,
        // e.g. "beta" before "Gamma".
        Collections.sort(result, new Comparator<JSWikiSpaceNode>() {
            @Override
            public int compare(JSWikiSpaceNode o1, JSWikiSpaceNode o2) {
                if (WikiNavigationHelper.isDefaultSpace(o2.id)) {
                    return 1;
                }
                if (WikiNavigationHelper.isDefaultSpace(o1.id)) {
                    return -1;
                }
                return o1.title.compareToIgnoreCase(o2.title);
            }
        });
        return result;

    }

    @NotNull
    public static List<JSWikiSpaceNode> getSpaces(@NotNull IScope scope) {
        // Builds a context with no role and no baseline only to reuse the tree walk, asking for
        // space ids and titles without pages.
        PortalSiteContext context = new PortalSiteContext(false, null, "projects", null, scope, null);
        return getSpacesAndPages(context, false);
    }
    
    @NotNull
    public static ArrayList<String> getSpaces(@Nullable String projectId) {
        return TreeProviderUtils.getSpaces(projectId);
    }

    /**
     * Unlike getSpacesAndPages, this leaves spaceNode.title unset and gives the default space no
     * Home page. The Home page is labelled with the literal "Home" and is created before the
     * listing, so in the folder's children it precedes the index page.
     */
    public static JSWikiSpaceNode getPages(String spaceId, PortalSiteContext context) {
        String projectId = context.getScope().getProjectId();

        PortalSite site = createPortalSite(context);
        HTMLPage rootWikiPage = TopicDataProvider.createWikiPage(site, true);
        Folder wikiFolder = WikiNavigationHelper.createWikiFolder();

        JSWikiSpaceNode spaceNode = new JSWikiSpaceNode();
        spaceNode.id = spaceId;
        spaceNode.pages = new ArrayList<IPage>();

        if (WikiNavigationHelper.isDefaultSpace(spaceId)) { // case default
                                                            // space
            // Create wiki pages and modules under wiki node
            getPagesAndModules(projectId, spaceNode, rootWikiPage, wikiFolder);
        }
        else {
            // Create the space folder under wiki node
            Folder spaceFolder = WikiNavigationHelper.createSpaceFolder(wikiFolder, spaceId);
            if (TopicDataProvider.existsRichPageOverviewPage(projectId, spaceId)) {
                // The space folder gets its stored title only when an overview page exists.
                // Otherwise the rich pages created later copy whatever title the folder already
                // had.
                spaceFolder.setTitle(trackerService.getFolderManager().getFolder(site.getContext().getScope().getProjectId(), spaceFolder.getID()).getTitle());
                spaceNode.spacePage = createPageForRichPage(spaceId, "Home", "Home", site, spaceFolder, true);
            }
            // Create wiki pages and modules under the space folder
            getPagesAndModules(projectId, spaceNode, rootWikiPage, spaceFolder);
        }
        return spaceNode;
    }

    @SuppressWarnings("deprecation")
    private static PortalSite createPortalSite(PortalSiteContext context2) {
        PortalSiteContext context = new PortalSiteContext(context2.isPDIFilteringChecked(), context2.getRole(), "projects", null,
                context2.getScope(), trackerService.getDataService().getCurrentBaselineRevision());
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        PortalSite site = new PortalSite(context);
        site.setCanUseAdminstration(administrationPolicy.canRead(contextId));
        return site;
    }

    /**
     * Appends an index page first, then one node per merged entry. The type is chosen by
     * membership tests in a fixed order: module, then rich page, then wiki. Because contains uses
     * PageDocumentInfo equality, an entry equal to both a module and a rich page becomes a module
     * page. Module and rich pages are also added to parentFolder's children; wiki pages are not.
     */
    private static void getPagesAndModules(@Nullable String projectId, @NotNull JSWikiSpaceNode spaceNode, @NotNull HTMLPage rootWikiPage, @NotNull Folder parentFolder) {
        String spaceId = spaceNode.id;
        Collection<PageDocumentInfo> wikiPages = getWikiPages(projectId, spaceId);
        Collection<PageDocumentInfo> richPages = getRichPages(projectId, spaceId);
        Collection<PageDocumentInfo> newModules = getNewModules(projectId, spaceId);

        ArrayList<PageDocumentInfo> names = sortPagesAndModules(wikiPages, richPages, newModules);

        PortalSite portalSite = (PortalSite) rootWikiPage.getPortalSite();
        spaceNode.pages.add(WikiNavigationHelper.createIndexPage(spaceId, parentFolder, portalSite));
        for (PageDocumentInfo name : names) {
            if (newModules.contains(name)) {
                spaceNode.pages.add(createPageForNewModule(spaceId, name.getId(), name.getTitle(), parentFolder.getTitleOrName(), portalSite, parentFolder, true));
            }
            else if (richPages.contains(name)) {
                spaceNode.pages.add(createPageForRichPage(spaceId, name.getId(), name.getTitle(), portalSite, parentFolder, true));
            }
            else {
                spaceNode.pages.add(createPageForWiki(spaceId, name.getId(), name.getTitle(), parentFolder.getTitleOrName(), rootWikiPage));
            }
        }
    }

    /*
     * Lookup for all wiki pages on projectId / spaceId.
     */
    @NotNull
    public static Collection<PageDocumentInfo> getWikiPages(@Nullable String projectId, @Nullable String spaceId) {
        return wikiServiceAccessor.getPages(projectId, spaceId);
    }

    /**
     * Module nodes use the Tracker widget and are always visible. Their portal site is narrowed to
     * the module's data-store path, so the node resolves against that module rather than the whole
     * site.
     */
    protected static IPage createPageForNewModule(String spaceId, String moduleName, String title, String spaceTitle, PortalSite site, Folder parentFolder, boolean hasPermission) {

        String path = WikiNavigationHelper.getWikiPagePath(spaceId, moduleName);
        String icon = "/cydevia/ria/images/topicIconsSmall/document.png";
        String moduleHash = PortalService.getPortal().createUrlHash(site.getContext(), path, null);
        JSPage page = new JSPage(moduleName, icon, moduleName, title, moduleHash, null, null, null, PortalDataProvider.getInaccesibleMsg(hasPermission, true), true, true, JSPageWidgetEnum.Tracker,
                false);
        page.setSpaceTitle(spaceTitle);
        parentFolder.getChildren().add(page);
        page.setParent(parentFolder);
        
        String dsPath = WikiNavigationHelper.getNewModuleDsPath(spaceId, moduleName);
        PortalSite moduleSite = site.createSiteForDsPath(dsPath, false);
        page.setPortalSite(moduleSite);
        
        return page;
    }

    @NotNull
    public static IPage createPageForRichPage(@Nullable String spaceId, @NotNull String pageName, @Nullable String pageTitle, @NotNull PortalSite site, @NotNull Folder parentFolder,
            boolean hasPermission) {
        // Defaults visible to true.
        return createPageForRichPage(spaceId, pageName, pageTitle, site, parentFolder, hasPermission, true);
    }

    @NotNull
    public static IPage createPageForRichPage(@Nullable String spaceId, @NotNull String pageName, @Nullable String pageTitle, @NotNull PortalSite site, @NotNull Folder parentFolder,
                                              boolean hasPermission, boolean visible) {
        String path = WikiNavigationHelper.getWikiPagePath(spaceId, pageName);
        String icon = "/cydevia/ria/images/topicIconsSmall/richpage.png";
        String moduleHash = PortalService.getPortal().createUrlHash(site.getContext(), path, null);
        // Only a page named exactly "Home" (case-sensitive) discards the sub path.
        boolean discardSubPath = pageName.equals("Home");
        JSPage page = new JSPage(pageName, icon, pageName, pageTitle, moduleHash, null, null, null, PortalDataProvider.getInaccesibleMsg(hasPermission, true), visible, true, JSPageWidgetEnum.RichPage,
                                 discardSubPath);
        parentFolder.getChildren().add(page);
        page.setParent(parentFolder);
        // Takes the space title from the folder at creation time, so the folder title must already
        // be set when this runs.
        page.setSpaceTitle(parentFolder.getTitle());

        String dsPath = WikiNavigationHelper.getNewModuleDsPath(spaceId, pageName);
        PortalSite moduleSite = site.createSiteForDsPath(dsPath, false);
        page.setPortalSite(moduleSite);

        return page;
    }

    @NotNull
    protected static IPage createPageForWiki(String spaceId, @NotNull String pageName, @Nullable String title, @Nullable String spaceTitle, HTMLPage rootWikiPage) {
        String subPath = WikiNavigationHelper.getSubPath(spaceId, pageName);
        String path = WikiNavigationHelper.getWikiPagePath(spaceId, pageName);

        IPortalSite portalSite = rootWikiPage.getPortalSite();
        PortalSiteContext context = portalSite.getContext();

        String url = PortalService.getPortal().createUrlHash(context, path, null);
        HTMLPage page = new HTMLPage("wiki", "/cydevia/ria/images/topicIconsSmall/wiki1.png", pageName, title, url, subPath, null, null, rootWikiPage.getInaccesibleMsg(), true, true, rootWikiPage.getBaseWorkingAreaUrl(),
                true);
        // Pages of the "_default" space get no space title.
        if (!"_default".equals(spaceId)) {
            page.setSpaceTitle(spaceTitle);
        }
        page.setPortalSite(portalSite);
        return page;
    }

    @NotNull
    public static ArrayList<PageDocumentInfo> sortPagesAndModules(@NotNull Collection<PageDocumentInfo> wikiPages, @NotNull Collection<PageDocumentInfo> richPages,
            @NotNull Collection<PageDocumentInfo> newModules) {
        // The LinkedHashSet drops entries equal to an earlier one, keeping the first occurrence,
        // so a wiki entry is kept over an equal rich page or module. Collections.sort is stable
        // and compares titleOrId ignoring case.
        LinkedHashSet<PageDocumentInfo> names = new LinkedHashSet<PageDocumentInfo>(wikiPages);
        names.addAll(richPages);
        names.addAll(newModules);
        ArrayList<PageDocumentInfo> list = new ArrayList<PageDocumentInfo>(names);
        Collections.sort(list, new Comparator<PageDocumentInfo>() {
            @Override
            public int compare(PageDocumentInfo o1, PageDocumentInfo o2) {
                return o1.getTitleOrId().compareToIgnoreCase(o2.getTitleOrId());
            }
        });
        return list;
    }

    @NotNull
    public static Collection<PageDocumentInfo> getRichPages(@Nullable String projectId, @Nullable String spaceId) {
        // Only pages whose own permissions allow reading are listed. The sort here is
        // case-sensitive, e.g. "Zeta" before "alpha", but sortPagesAndModules re-sorts ignoring
        // case when building the tree.
        Collection<IRichPage> pages = trackerService.getRichPageManager().getRichPages().project(projectId).space(spaceId);
        ArrayList<PageDocumentInfo> ret = new ArrayList<PageDocumentInfo>();
        for (IRichPage page : pages) {
            if (page.can().read()) {
                ret.add(new PageDocumentInfo(page.getPageName(), page.getTitle()));
            }
        }
        Collections.sort(ret, new Comparator<PageDocumentInfo>() {
            @Override
            public int compare(PageDocumentInfo o1, PageDocumentInfo o2) {
                return o1.getTitleOrId().compareTo(o2.getTitleOrId());
            }
        });

        return ret;
    }

    @NotNull
    public static Collection<PageDocumentInfo> getNewModules(@Nullable String projectId, @Nullable String spaceId) {
        LinkedHashSet<PageDocumentInfo> result = new LinkedHashSet<PageDocumentInfo>();
        // A null project yields an empty set, and a null or blank space id is treated as
        // "_default".
        if (projectId != null) {
            if (spaceId == null || spaceId.trim().length() == 0) {
                spaceId = "_default";
            }
            IModuleManager manager = trackerService.getModuleManager();
            ITrackerProject project = trackerService.getTrackerProject(projectId);
            List<IModule> modules = manager.getModules(project, Location.getLocation(spaceId));
            IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
            for (IModule module : modules) {
                // Keeps modules the persistence policy lets the user read, and skips old-style
                // modules.
                if (persistencePolicy.canReadInstance(module) && !module.isOldStyleModule()) {
                    result.add(new PageDocumentInfo(module.getModuleName(), module.getTitleOrName()));
                }
            }
        }
        return result;
    }

    /**
     * True only when the policy allows deleting both Module and WorkItem instances in the scope's
     * context; lacking either right gives false.
     */
    public static boolean userCanDeleteModules(IScope projectScope) {
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        IPersistencePolicy policy = trackerService.getDataService().getPersistencePolicy();
        IContextId contextId = PObjectTableDataProvider.scopeToContextId(projectScope);

        if (policy.canDeleteInstances("Module", contextId) && policy.canDeleteInstances("WorkItem", contextId)) {
            return true;
        }
        return false;
    }

}
