/*
 * Builds the navigation nodes, pages and folders, that the portal shows for a site. These cover
 * the user topics (home, dashboard, work items, quality, reports, plans and more) and the
 * administration tree with its sub-folders. Each factory reads the site's context scope (project,
 * project group or global), and for wiki paths its baseline. It asks the tracker, reports or
 * testing policy which features may be used and attaches a localized inaccessible message when
 * permission or license is missing. Pages take their URL hash from the shared Portal and are bound
 * to the site with setPortalSite. Folders receive a children list, to which registered
 * administration and navigation extenders can append their own pages after the built-in ones.
 */
package com.cydevia.portal.internal.server.navigation;

import com.cydevia.alm.administration.web.server.AdministrationPageExtender;
import com.cydevia.alm.administration.web.server.IAdministrationPageExtenderProvider;
import com.cydevia.alm.portal.web.server.INavigationTopicProvider;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.reports.server.ReportDefinition;
import com.cydevia.alm.reports.server.ReportsConfig;
import com.cydevia.alm.reports.server.ReportsPolicy;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.IRichPageSelector;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.ObjectWithWikiPersistence;
import com.cydevia.alm.tracker.internal.WikiPageManager;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.internal.testing.ITestRunWorkflowConfigurator;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSSavedQuery;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.server.navigation.NavigationExtender;
import com.cydevia.alm.ui.server.navigation.NavigationExtenderNode;
import com.cydevia.core.config.Configuration;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.Folder;
import com.cydevia.portal.internal.shared.navigation.HTMLPage;
import com.cydevia.portal.internal.shared.navigation.JSPage;
import com.cydevia.portal.internal.shared.navigation.Page;
import com.cydevia.portal.internal.shared.navigation.Portal;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.SavedQueriesDataProvider;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.tomcat.internal.auth.Tokenizer;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state: every member is static and the static service fields are only read, so
 * each factory call builds fresh nodes independently of earlier calls.
 */
public class TopicDataProvider {

    /**
     * Service handles are resolved once, during class initialization, so the platform must already
     * offer these services when any member of this class is first touched; all factories below
     * share these same instances.
     */
    private static ITrackerService trackerService = ((ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class));
    private static ISecurityService securityService = ((ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class));
    /**
     * Supplies the extra administration pages and parent folders that addCustomAdministrationNodes
     * and addCustomAdministrationParentNodes merge into the administration tree.
     */
    private static IAdministrationPageExtenderProvider administrationExtenderProvider = ((IAdministrationPageExtenderProvider) PlatformContext.getPlatform().lookupService(IAdministrationPageExtenderProvider.class));
    /**
     * Source of custom navigation topics, looked up by topic id in createCustomFolder.
     */
    private static INavigationTopicProvider navigationTopicProvider = ((INavigationTopicProvider) PlatformContext.getPlatform().lookupService(INavigationTopicProvider.class));
    private static final Logger logger = Logger.getLogger(TopicDataProvider.class);

    /**
     * Topic ids double as page ids and as the first segment of URL-hash paths; for example
     * WORKITEMS_TOPIC_ID is both the default tracker page id and the prefix of the per-type paths
     * "workitems/<type id>".
     */
    public static final String OVERVIEW_TOPIC_ID = "overview";
    public static final String HOME_TOPIC_ID = "home";
    public static final String DASHBOARD_TOPIC_ID = "dashboard";
    public static final String WORKITEMS_TOPIC_ID = "workitems";
    public static final String QUALITY_TOPIC_ID = "quality";
    public static final String MONITOR_TOPIC_ID = "monitor";
    public static final String MODULES_TOPIC_ID = "modules";
    public static final String DOCUMENTS_TOPIC_ID = "documents";
    public static final String BASELINES_TOPIC_ID = "baselines";
    public static final String WIKI_TOPIC_ID = "wiki";
    public static final String PLANS_TOPIC_ID = "plans";
    public static final String BUILDS_TOPIC_ID = "builds";
    public static final String REPORTS_TOPIC_ID = "reports";
    public static final String REPOSITORY_BROWSER = "repository_browser";
    public static final String TEST_RUNS = "testruns";
    public static final String USER_DASHBOARD = "mypolarion";
    /**
     * Shared by the rich page and wiki variants of the home topic, so both show the same icon.
     */
    public static final String HOME_TOPIC_ICON_URL = "/cydevia/ria/images/topicIcons/home.png";

    public static final String ACTION_ADD = "add";
    public static final String ACTION_REMOVE = "remove";

    private static final String PAGE = "page.xml";
    private static final String WIKI_FOLDER = "_wiki";

    /**
     * Builds the wiki-backed "Dashboard" page for the scope. The inaccessible message is set by
     * three checks in sequence, each overwriting the previous one. The dashboards license message
     * therefore wins over the wiki license message, which wins over the permission message: no
     * permission and no wiki license yields the "license.needWikiFeature" text. Visibility in
     * topics follows the dashboards license alone, not permission.
     */
    public static HTMLPage createDashboardPage(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        String wikipage = getWikiPagePath(context, "Dashboard");
        ReportsPolicy policy = ReportsPolicy.getPolicy();
        boolean canUseDashboards = policy.canUseDashboards();
        String inaccessibleMsg = null;
        if (!hasPermision) {
            inaccessibleMsg = Localization.getString("security.cannotShowPage");
        }
        if (!trackerService.getTrackerPolicy().canUseWiki()) {
            inaccessibleMsg = Localization.getString("license.needWikiFeature");
        }
        if (!canUseDashboards) {
            inaccessibleMsg = Localization.getString("license.featureNotAvailable");
        }
        HTMLPage page = new HTMLPage("dashboard", "/cydevia/ria/images/topicIcons/dashboard.png", Localization.getString("navigation.topic.dashboard"),
                null, getPortal().createUrlHash(context, "dashboard", null), null, null, null, inaccessibleMsg, canUseDashboards, true, wikipage, true);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Creates the Rich Page overview topic if a Rich Page "Home" exists for the project, otherwise the wiki overview topic.
     */
    @NotNull
    public static IPage createOverviewPage(@NotNull IPortalSite site, boolean hasPermission, boolean visible) {
        // Only the rich page manager is consulted here, with a null space id; when no rich page
        // "Home" is found the wiki variant is built. For a global scope the project id is null and
        // the lookup is not narrowed to a project.
        if (existsRichPageOverviewPage(site.getContext().getScope().getProjectId(), null)) {
            return createRichPageOverviewPage(site, hasPermission, visible);
        } else {
            return createWikiOverviewPage(site, hasPermission, visible);
        }
    }

    /**
     * Asks a newly created WikiPageManager whether a page named "Home" exists in the given space;
     * when projectId is null the selector is left un-narrowed rather than restricted to a project.
     */
    private static boolean existsWikiOverviewPage(@Nullable String projectId, @Nullable String spaceId) {
        WikiPageManager wikiPageManager = WikiPageManager.create(trackerService);
        IRichPageSelector<Boolean> selector = wikiPageManager.exists();

        if (projectId != null) {
            selector = selector.project(projectId);
        }

        return selector.spaceAndName(spaceId, "Home");
    }

    /**
     * Same existence check as the wiki variant but against the tracker's rich page manager; public
     * so that other callers can decide between the two overview variants in the same way.
     */
    public static boolean existsRichPageOverviewPage(@Nullable String projectId, @Nullable String spaceId) {
        IRichPageSelector<Boolean> selector = trackerService.getRichPageManager().exists();
        if (projectId != null) {
            selector = selector.project(projectId);
        }
        return selector.spaceAndName(spaceId, "Home");
    }

    @NotNull
    public static JSPage createRichPageOverviewPage(@NotNull IPortalSite site, boolean hasPermission, boolean visible) {
        PortalSiteContext context = site.getContext();
        String urlHash = getPortal().createUrlHash(context, "home", null);
        JSPage page = new JSPage(HOME_TOPIC_ID, HOME_TOPIC_ICON_URL, getHomeTopicLabel(), urlHash, null, null, null,
                PortalDataProvider.getInaccesibleMsg(hasPermission, true), visible, true, JSPageWidgetEnum.RichPage, true);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Points the home topic at the wiki page "Home" for the scope, resolved by getWikiPagePath.
     * Here the wiki license message overrides the permission message, while visibility comes from
     * the caller rather than from any license.
     */
    public static HTMLPage createWikiOverviewPage(@NotNull IPortalSite site, boolean hasPermission, boolean visible) {
        PortalSiteContext context = site.getContext();
        String wikipage = getWikiPagePath(context, "Home");
        String inaccessibleMsg = null;
        if (!hasPermission) {
            inaccessibleMsg = Localization.getString("security.cannotShowPage");
        }
        if (!trackerService.getTrackerPolicy().canUseWiki()) {
            inaccessibleMsg = Localization.getString("license.needWikiFeature");
        }
        HTMLPage page = new HTMLPage(HOME_TOPIC_ID, HOME_TOPIC_ICON_URL, getHomeTopicLabel(),
                null, getPortal().createUrlHash(context, HOME_TOPIC_ID, null), null, null, null, inaccessibleMsg, visible, true, wikipage, true);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Single source of the home label, shared by the rich page and wiki overview variants.
     */
    public static String getHomeTopicLabel(){
        return Localization.getString("navigation.topic.home");
    }

    /**
     * The baseline fragment is placed between "/cydevia/wiki" and "/bin/view/", so pages opened
     * under a baseline resolve against that baseline.
     */
    private static String getWikiViewPrefix(PortalSiteContext context) {
        return "/cydevia/wiki" + BaselineHelper.getBaselineURLPart(context.getBaseline(), true, false) + "/bin/view/";
    }

    /**
     * Picks a path in this order: project first, then a non-empty project group, then the global
     * wiki. For project "P" and page "Home" with no baseline, the result is "/cydevia/wiki" +
     * baselinePart + "/bin/view/project/P/page/Home".
     */
    private static String getWikiPagePath(PortalSiteContext context, String pageName) {
        // The prefix already carries the baseline fragment, so each of the three branches below
        // inherits it.
        String prefix = getWikiViewPrefix(context);
        String wikipage;
        if (context.getScope().getProjectId() != null) {
            wikipage = prefix + "project/" + context.getScope().getProjectId() + "/page/" + pageName;
        } else if ((context.getScope().getProjectGroupPath() != null) && (context.getScope().getProjectGroupPath().length() > 0)) {
            String group = context.getScope().getProjectGroupPath();
            // The group path goes through removeSlashes before it is placed between "group/" and
            // "/page/".
            group = JSSharedUtil.removeSlashes(group);

            wikipage = prefix + "group/" + group + "/page/" + pageName;
        } else {
            wikipage = prefix + "page/" + pageName;
        }
        return wikipage;
    }

    /**
     * The license flag is fixed to true, so only a missing permission produces a message;
     * visibility is whatever the caller passes.
     */
    public static JSPage createMonitorPage(PortalSite site, boolean hasPermision, boolean visible) {
        return createJSPage(site, "monitor", "/cydevia/ria/images/topicIcons/monitor.png", Localization.getString("navigation.topic.monitor"), JSPageWidgetEnum.Monitor,
                getInaccesibleMsg(hasPermision, true), visible);
    }

    /**
     * The page is hidden from topics and receives the license message when the tracker policy
     * forbids live documents. Path and label come from the caller; createDocumentsTopic, for
     * instance, passes "documents" and the live docs label.
     */
    public static JSPage createLiveDocOverviewPage(PortalSite site, String path, String name, boolean hasPermision) {
        boolean canUseLiveDocs = trackerService.getTrackerPolicy().canUseLiveDocs();
        String inaccesibleMsg = getInaccesibleMsg(hasPermision, canUseLiveDocs);
        return createJSPage(site, path, "/cydevia/ria/images/topicIcons/project.png", name, JSPageWidgetEnum.LiveDocFolderOverview, inaccesibleMsg, canUseLiveDocs);
    }

    /**
     * Permission is withdrawn in addition when the persistence policy cannot read "Baseline"
     * instances in the context derived from the scope, so that case shows the security message
     * even if the caller passed true. Visibility follows the baselines license only.
     */
    public static JSPage createBaseLinesPage(PortalSite site, boolean hasPermision) {
        boolean canUseBaselines = trackerService.getTrackerPolicy().canUseBaselines();
        if (!trackerService.getDataService().getPersistencePolicy()
                .canReadInstances("Baseline", PObjectDataProvider.scopeToContextId(site.getContext().getScope()))) {
            hasPermision = false;
        }
        return createJSPage(site, "baselines", "/cydevia/ria/images/topicIcons/baselines.png", Localization.getString("navigation.topic.baselines"),
                JSPageWidgetEnum.Baselines, getInaccesibleMsg(hasPermision, canUseBaselines), canUseBaselines);
    }

    /**
     * The documents-and-wiki topic root points at the wiki path ending in "/page/" with no page
     * name. Only a project scope gets a project path; any other scope, a project group included,
     * falls back to the global "page/" path. The wiki license message overrides the permission
     * message, and visibility follows the wiki license.
     */
    public static HTMLPage createWikiPage(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        String icon = "/cydevia/ria/images/topicIcons/documentsAndWiki.png";
        String name = Localization.getString("navigation.topic.documentsAndWiki");

        String wikipage;
        String prefix = getWikiViewPrefix(site.getContext());
        if (context.getScope().getProjectId() != null) {
            wikipage = prefix + "project/" + context.getScope().getProjectId() + "/page/";
        } else {
            wikipage = prefix + "page/";
        }

        String inaccessibleMsg = null;
        if (!hasPermision) {
            inaccessibleMsg = Localization.getString("security.cannotShowPage");
        }
        boolean canUseWiki = trackerService.getTrackerPolicy().canUseWiki();
        if (!canUseWiki) {
            inaccessibleMsg = Localization.getString("license.needWikiFeature");
        }
        HTMLPage page = new HTMLPage(WIKI_TOPIC_ID, icon, name, null, getPortal().createUrlHash(context, "wiki", null),
                null, null, null, inaccessibleMsg, canUseWiki, true, wikipage, true);
        page.setPortalSite(site);
        return page;
    }

    @NotNull
    public static IFolder createPlansTopic(@NotNull PortalSite site, boolean hasPermission) {
        final boolean canUse = trackerService.getTrackerPolicy().canUsePlans();
        final String inaccessibleMsg = getInaccesibleMsg(hasPermission, canUse);

        String path = PLANS_TOPIC_ID;
        String icon = SharedPlanItem.getNavigationIconHtml(ServerUiContext.getInstance(), FontIcon.Size.TopicTree);
        String name = Localization.getString("navigation.topic.plans");
        JSPage page = createJSPage(site, path, icon, name, JSPageWidgetEnum.Plans, inaccessibleMsg, canUse);

        Folder folder = new Folder(inaccessibleMsg, true, page);
        page.setParent(folder);
        folder.setDefaultPage(page);
        return folder;
    }

    @NotNull
    public static IPage createUserDashboard(@NotNull IPortalSite site, boolean hasPermision) {
        if (existsWikiUserHomePage()) {
            return createWikiUserHomePage(site, hasPermision);
        } else {
            return createRichPageUserHomePage(site, hasPermision);
        }
    }

    private static boolean existsWikiUserHomePage() {
        // Wraps the tracker user for whoever is currently logged in, so the check is evaluated on
        // every call and follows the user making the request.
        ObjectWithWikiPersistence user = new ObjectWithWikiPersistence(trackerService.getTrackerUser(securityService.getCurrentUser()));
        return user.hasWikiPageContent();
    }

    @NotNull
    private static HTMLPage createWikiUserHomePage(@NotNull IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        String icon = "";
        String name = Localization.getString("navigation.topic.myCydevia");

        String wikipage;
        if (context.getScope().getProjectId() != null) {
            wikipage = "/cydevia/wiki/bin/view/project/" + context.getScope().getProjectId() + "/page/_users/" + securityService.getCurrentUser();
        } else {
            String projectGroupPath = context.getScope().getProjectGroupPath();
            if (!JSSharedUtil.isEmptyString(projectGroupPath) && !"/".equals(projectGroupPath)) {
                wikipage = "/cydevia/wiki/bin/view/group/" + projectGroupPath + "/page/_users/" + securityService.getCurrentUser();
            } else {
                wikipage = "/cydevia/wiki/bin/view/page/_users/" + securityService.getCurrentUser();
            }
        }
        String inaccessibleMsg = null;
        if (!hasPermision) {
            inaccessibleMsg = Localization.getString("security.cannotShowPage");
        }
        boolean canUseWiki = trackerService.getTrackerPolicy().canUseWiki();
        if (!canUseWiki) {
            inaccessibleMsg = Localization.getString("license.needWikiFeature");
        }
        HTMLPage page = new HTMLPage(USER_DASHBOARD, icon, name, null, getPortal().createUrlHash(context, USER_DASHBOARD, null), null, null, null, inaccessibleMsg, false, true,
                wikipage, true);
        page.setPortalSite(site);
        return page;
    }

    @NotNull
    private static JSPage createRichPageUserHomePage(@NotNull IPortalSite site, boolean hasPermission) {
        PortalSiteContext context = site.getContext();
        String name = Localization.getString("navigation.topic.myCydevia");
        String urlHash = getPortal().createUrlHash(context, USER_DASHBOARD, null);
        Map<String, String> parameters = new HashMap<>();
        JSPage page = new JSPage(USER_DASHBOARD, "", securityService.getCurrentUser(), name, urlHash, null, parameters, null
                , PortalDataProvider.getInaccesibleMsg(hasPermission, true), false, true, JSPageWidgetEnum.UserHomePage, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * The administration sub-page at path "workitems/form", whose id becomes "form", is listed
     * only when the form configuration license is present; the message is decided by the caller.
     */
    public static JSPage createFormPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "workitems/form", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization.getString("navigation.topic.formConfiguration"),
                JSPageWidgetEnum.FormPage, inaccesibleMsg, trackerService.getTrackerPolicy().canUseFormConfiguration());
    }

    /**
     * Listed only when the tracker policy's canUsePDI check passes; shares the work item small
     * icon with its siblings.
     */
    public static JSPage createFormMenusPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "workitems/formmenus", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization.getString("navigation.topic.formMenus"),
                JSPageWidgetEnum.FormMenusPage, inaccesibleMsg, trackerService.getTrackerPolicy().canUsePDI());
    }

    /**
     * Hidden from topics and given an empty icon, so it is reachable through its URL hash
     * "workitems/formfilter" but never listed.
     */
    public static JSPage createFormFilterPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "workitems/formfilter", "", Localization.getString("navigation.topic.formFilterConfiguration"), JSPageWidgetEnum.FormFilterPage,
                inaccesibleMsg, false);
    }

    /**
     * Visibility is chosen by the caller; createWorkItemsAdministrationFolder passes the liveplan
     * license, so without it the page is hidden and carries the license message.
     */
    public static JSPage createPlanningPage(PortalSite site, String inaccesibleMsg, boolean visibleInTopics) {
        return createJSPage(site, "workitems/planning", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization.getString("navigation.topic.livePlan"),
                JSPageWidgetEnum.PlanningPage, inaccesibleMsg, visibleInTopics);
    }

    /**
     * Always listed; only the caller's message can block it.
     */
    public static JSPage createLinkingSettingsPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "workitems/linking", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization.getString("navigation.topic.linking"),
                JSPageWidgetEnum.LinkingPage, inaccesibleMsg, true);
    }

    public static JSPage createFormLayoutPage(PortalSite site, String inaccesibleMsg) {
        // Hidden helper page like the form filter page, reachable only through its hash
        // "workitems/formlayout".
        return createJSPage(site, "workitems/formlayout", "", Localization.getString("navigation.topic.formLayoutConfiguration"),
                JSPageWidgetEnum.FormLayoutPage, inaccesibleMsg, false);
    }

    /**
     * The plural "portal/languages" page is listed, while the singular page below shares its label
     * key but is hidden; both receive the same caller message.
     */
    public static JSPage createLanguagesPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "portal/languages", "/cydevia/ria/images/topicIconsSmall/portal.png", Localization.getString("navigation.topic.languagesConfiguration"),
                JSPageWidgetEnum.LanguagesPage, inaccesibleMsg, true);
    }

    public static JSPage createLanguagePage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "portal/language", "/cydevia/ria/images/topicIconsSmall/portal.png", Localization.getString("navigation.topic.languagesConfiguration"),
                JSPageWidgetEnum.LanguagePage, inaccesibleMsg, false);
    }

    public static JSPage createLinkedMenuPage(PortalSite site, String inaccesibleMsg) {
        // Hidden helper pages for the linked and linking menus, each with an empty icon and id
        // taken from the last path segment.
        return createJSPage(site, "workitems/linkedmenu", "", Localization.getString("navigation.topic.linkedMenuConfiguration"),
                JSPageWidgetEnum.LinkedMenuPage, inaccesibleMsg, false);
    }

    public static JSPage createLinkingMenuPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "workitems/linkingmenu", "", Localization.getString("navigation.topic.linkingMenuConfiguration"),
                JSPageWidgetEnum.LinkingMenuPage, inaccesibleMsg, false);
    }

    /**
     * Listed under the same license check as the form page; it reuses the "readonlyFields" label
     * key also used by the hidden read-only fields page.
     */
    public static JSPage createReadOnlyPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "workitems/readonly", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization.getString("navigation.topic.readonlyFields"),
                JSPageWidgetEnum.ReadOnlyPage, inaccesibleMsg, trackerService.getTrackerPolicy().canUseFormConfiguration());
    }

    /**
     * The "enumUrl" parameter names the enumeration file and is placed both into the URL hash and
     * into the page parameters, which createJSPage cannot do because it always passes null
     * parameters. The page id is "workitemtype", the last segment of the path.
     */
    public static JSPage createWorkitemTypeEnumPage(PortalSite site, String inaccesibleMsg) {
        String path = "workitems/workitemtype";
        Map parameters = new HashMap();
        parameters.put("enumUrl", "workitem-type-enum.xml");
        // createJSPage doesn't permit such parameters
        JSPage page = new JSPage(getPageIdFromPath(path), "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                .getString("administration.workItems.workitemTypeEnumerations"), null, getPortal()
                .createUrlHash(site.getContext(), path, parameters), null, parameters, null, inaccesibleMsg, true, false, JSPageWidgetEnum.WorkItemTypeEnumDesigner, false);
        page.setPortalSite(site);
        return page;
    }

    public static JSPage createReadOnlyFiedlsPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "workitems/readonlyfields", "", Localization.getString("navigation.topic.readonlyFields"), JSPageWidgetEnum.ReadOnlyFieldsPage,
                inaccesibleMsg, false);
    }

    /**
     * Gated by the modules license (canUseModules); createFileAdminPage turns the id into
     * "/administration/roundtrip_template.psml", and the page id becomes "roundtrip_template".
     */
    public static Page createRoundTripTemplateAdminPage(IPortalSite site, boolean canRead) {
        boolean canUseRoundTrip = trackerService.getTrackerPolicy().canUseModules();
        String inaccesibleMsg = getInaccesibleMsg(canRead, canUseRoundTrip);

        return createFileAdminPage(site, "workitems/roundtrip_template", "roundtrip_template",
                "/cydevia/ria/images/topicIconsSmall/workItems.png",
                Localization.getString("navigation.topic.roundtripTemplate"), inaccesibleMsg, canUseRoundTrip);
    }

    /**
     * Points at the wiki print view of the page "Administration/xmledit" whatever the scope,
     * reuses the form menus label and stays hidden. This uses the twelve-argument HTMLPage
     * constructor, and the wiki license message overrides the permission message.
     */
    public static HTMLPage createXMLPage(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        String icon = "/cydevia/ria/images/topicIconsSmall/workItems.png";
        String name = Localization.getString("navigation.topic.formMenus");
        String wikipage = "/cydevia/wiki/bin/print/page/Administration/xmledit";
        String inaccessibleMsg = null;
        if (!hasPermision) {
            inaccessibleMsg = Localization.getString("security.cannotShowPage");
        }
        boolean canUseWiki = trackerService.getTrackerPolicy().canUseWiki();
        if (!canUseWiki) {
            inaccessibleMsg = Localization.getString("license.needWikiFeature");
        }
        HTMLPage page = new HTMLPage("workitems/xmledit", icon, name, getPortal().createUrlHash(context, "workitems/xmledit", null), null, null, null, inaccessibleMsg, false, true, wikipage, true);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Both the message and the topic visibility follow the builds license, with permission checked
     * first inside getInaccesibleMsg.
     */
    public static JSPage createBuildsPage(PortalSite site, boolean hasPermision) {
        String path = BUILDS_TOPIC_ID;
        String icon = "/cydevia/ria/images/topicIcons/builds.png";
        String name = Localization.getString("navigation.topic.builds");
        boolean canUseBuilds = trackerService.getTrackerPolicy().canUseBuilds();
        return createJSPage(site, path, icon, name, JSPageWidgetEnum.Builds, getInaccesibleMsg(hasPermision, canUseBuilds), canUseBuilds);
    }

    /**
     * Wraps a caller-supplied default page; visibility and message follow the QCentre license,
     * with missing permission taking precedence in the message.
     */
    public static Folder createQualityFolder(Page defaultPage, boolean hasPermission) {
        boolean canUseQCentre = ReportsPolicy.getPolicy().canUseQCentre();
        String inaccesibleMsg = getInaccesibleMsg(hasPermission, canUseQCentre);
        return new Folder(inaccesibleMsg, canUseQCentre, defaultPage);
    }

    /**
     * The root quality page has id "quality", an icon path built from that id
     * ("/cydevia/ria/images/topicIcons/quality.png") and URL hash "quality".
     */
    public static JSPage createQualityRootPage(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        boolean canUseQCentre = ReportsPolicy.getPolicy().canUseQCentre();
        String inaccesibleMsg = getInaccesibleMsg(hasPermision, canUseQCentre);
        JSPage page = new JSPage(QUALITY_TOPIC_ID, "/cydevia/ria/images/topicIcons/" + QUALITY_TOPIC_ID
                + ".png", Localization.getString("navigation.topic.quality"), getPortal().createUrlHash(context,
                QUALITY_TOPIC_ID, null), null, null, null, inaccesibleMsg, canUseQCentre, false,
                JSPageWidgetEnum.ProjectQualityQCentre, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Quality sub-pages live under hash paths "quality/<name>"; each one is gated by its own
     * reports policy check, and this work items page uses the QCentre license.
     */
    public static JSPage createQualityWorkItemPage(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        boolean canUseQCentre = ReportsPolicy.getPolicy().canUseQCentre();
        String inaccesibleMsg = getInaccesibleMsg(hasPermision, canUseQCentre);
        JSPage page = new JSPage("workitems_quality", "/cydevia/ria/images/details/quality_sub.gif", Localization
                .getString("definition.workItems"), getPortal().createUrlHash(context, "quality/workitems_quality", null), null,
                null, null, inaccesibleMsg, canUseQCentre, false, JSPageWidgetEnum.WorkItemsQCentre, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * This sub-page is gated by the process audit license rather than QCentre, with hash
     * "quality/process" and id "process".
     */
    public static JSPage createQualityXPCompilancePage(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        boolean canUseProcessAudit = ReportsPolicy.getPolicy().canUseProcessAudit();
        String inaccesibleMsg = getInaccesibleMsg(hasPermision, canUseProcessAudit);
        JSPage page = new JSPage("process", "/cydevia/ria/images/details/quality_sub.gif", Localization
                .getString("navigation.topic.process"), getPortal().createUrlHash(context, "quality/process", null), null,
                null, null, inaccesibleMsg, canUseProcessAudit, false, JSPageWidgetEnum.XPComplience, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Gated by canUseCMMi, with hash "quality/cmmi"; missing permission still takes precedence in
     * the message.
     */
    public static JSPage createQualityCMMICompilancePage(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        boolean canUseCMMi = ReportsPolicy.getPolicy().canUseCMMi();
        String inaccesibleMsg = getInaccesibleMsg(hasPermision, canUseCMMi);
        JSPage page = new JSPage("cmmi", "/cydevia/ria/images/details/quality_sub.gif", Localization.getString("navigation.topic.cmmi"),
                getPortal().createUrlHash(context, "quality/cmmi", null), null, null, null, inaccesibleMsg, canUseCMMi, false, JSPageWidgetEnum.CMMIComplience, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * The testing reports sub-page reuses the QCentre license, like the work items quality page.
     */
    public static JSPage createQualityTestingPage(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        boolean canUseQCentre = ReportsPolicy.getPolicy().canUseQCentre();
        String inaccesibleMsg = getInaccesibleMsg(hasPermision, canUseQCentre);
        JSPage page = new JSPage("testing", "/cydevia/ria/images/details/quality_sub.gif",
                Localization.getString("navigation.topic.testing"),
                getPortal().createUrlHash(context, "quality/testing", null), null, null, null,
                inaccesibleMsg, canUseQCentre, false, JSPageWidgetEnum.TestingReports, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Parses the reports configuration for the scope's project id, which is null in a global
     * scope, and adds one ProjectReport page per definition in the order the definition map yields
     * them. A definition with id "velocity" becomes a page with id "velocity" and hash path
     * "reports/velocity". Every definition page shares the folder's message and visibility, and a
     * hidden "artifactreport" page is appended last.
     */
    public static Folder createReportsFolder(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        String projectId = context.getScope().getProjectId();
        boolean canUse = ReportsPolicy.getPolicy().canUseReports();
        String inaccesibleMsg = getInaccesibleMsg(hasPermision, canUse);

        Folder folder = new Folder(REPORTS_TOPIC_ID, "/cydevia/ria/images/topicIcons/" + REPORTS_TOPIC_ID
                + ".png", Localization.getString("navigation.topic.reports"), getPortal()
                .createUrlHash(context, REPORTS_TOPIC_ID, null), inaccesibleMsg, canUse, null);
        folder.setPortalSite(site);
        ArrayList<INode> reportsChildren = new ArrayList<>();
        Map reportsDefinitions = ReportsConfig.parse(projectId).getReportDefinitions();
        Iterator iterator = reportsDefinitions.values().iterator();
        while (iterator.hasNext()) {
            ReportDefinition reportDefinition = (ReportDefinition) iterator.next();
            JSPage rpage = new JSPage(reportDefinition.getId(), "/cydevia/ria/images/details/reports_sub.gif",
                    reportDefinition.getName(), getPortal().createUrlHash(context,
                            REPORTS_TOPIC_ID + "/" + reportDefinition.getId(), null), reportDefinition.getId(), null, null, inaccesibleMsg, canUse, true,
                    JSPageWidgetEnum.ProjectReport, false);
            rpage.setPortalSite(site);
            reportsChildren.add(rpage);
        }
        Map parameters = new HashMap();
        // The artifact report page has a fixed, non-localized label "Report", no inaccessible
        // message, is hidden from topics, and carries an empty parameter map into its hash.
        JSPage rpage = new JSPage("artifactreport", null, "Report", getPortal().createUrlHash(context, REPORTS_TOPIC_ID
                + "/artifactreport", parameters), null, parameters, null, null,
                false, true, JSPageWidgetEnum.Report2Page, false);
        rpage.setPortalSite(site);
        reportsChildren.add(rpage);

        folder.setChildren(reportsChildren);
        return folder;
    }

    /**
     * The root reports page is always listed; only its message reflects permission and the reports
     * license.
     */
    public static JSPage createReportsRootPage(IPortalSite site, boolean hasPermision) {
        PortalSiteContext context = site.getContext();
        JSPage page = new JSPage(REPORTS_TOPIC_ID, null, Localization.getString("navigation.topic.reports"),
                getPortal().createUrlHash(context, REPORTS_TOPIC_ID, null), null, null, null,
                getInaccesibleMsg(hasPermision, ReportsPolicy.getPolicy().canUseReports()), true, false,
                JSPageWidgetEnum.ProjectReports, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * A hidden page with the ShowReport widget and no message, reached through the hash "report"
     * rather than through the topic list.
     */
    public static JSPage createHiddenReportPage(IPortalSite site) {
        PortalSiteContext context = site.getContext();
        JSPage rpage = new JSPage("report", null, Localization.getString("navigation.topic.report"),
                getPortal().createUrlHash(context, "report", null), null, null, null, null, false, true,
                JSPageWidgetEnum.ShowReport, false);
        rpage.setPortalSite(site);

        return rpage;
    }

    /**
     * In a project scope that is not a module scope, returns a folder with a null message whose
     * default page is the generic tracker page and whose children are one tracker page per work
     * item type. In any other scope the folder gets only the default page and no children list,
     * with a message that reflects permission alone.
     */
    public static Folder createWorkItemsFolder(PortalSite site, PortalSiteContext context, boolean hasPermision) {
        JSPage trackerPage = createTrackerPage(site, null, hasPermision);
        IScope scope = context.getScope();
        Folder folder;
        if ((scope.getProjectId() != null) && !PortalService.getPortal().isModuleScope(scope)) {
            folder = new Folder(null, true, trackerPage);
            ArrayList<INode> children = new ArrayList<>();
            try {
                // One subtopic per Work Item type
                List workitemTypes = WorkItemDataProvider.getAllWorkitemTypes(scope.getProjectId());
                for (Iterator iter = workitemTypes.iterator(); iter.hasNext(); ) {
                    children.add(createTrackerPage(site, (JSEnumOption) iter.next(), hasPermision));
                }
            } catch (Throwable e) {
                // Any failure while loading or adding types is logged; the folder keeps the pages
                // added before the failure, so the topic still appears with its default tracker
                // page.
                logger.error("Error getting Work Item types." + e.getMessage(), e);
            }
            folder.setChildren(children);
        } else {
            folder = new Folder(getInaccesibleMsg(hasPermision, true), true, trackerPage);
        }
        return folder;
    }

    /**
     * The folder has no URL hash and no default page; children use paths "user_management/<name>",
     * so ids become "users", "roles", and so on. All children share the caller's message and are
     * listed.
     */
    public static Folder createUserManagementAdministrationFolder(PortalSite site, PortalSiteContext context, String inaccesibleMsg) {
        String id = "user_management";
        Folder userMngmt = new Folder(id, "/cydevia/ria/images/topicIcons/users.png",
                Localization.getString("navigation.topic.userManagement"), null, inaccesibleMsg, true, null);
        userMngmt.setPortalSite(site);
        ArrayList<INode> userMngmtChildren = new ArrayList<>();
        userMngmtChildren.add(createJSPage(site, "user_management/users", "/cydevia/ria/images/topicIconsSmall/users.png",
                Localization.getString("navigation.topic.users"), JSPageWidgetEnum.Users, inaccesibleMsg, true));
        userMngmtChildren.add(createJSPage(site, "user_management/roles", "/cydevia/ria/images/topicIconsSmall/users.png",
                Localization.getString("navigation.topic.roles"), JSPageWidgetEnum.Roles, inaccesibleMsg, true));
        // Access management is added only when the tracker policy grants that license, otherwise
        // the node is absent rather than hidden.
        if (trackerService.getTrackerPolicy().canUseAccessManagement()) {
            userMngmtChildren.add(createJSPage(site, "user_management/accessmngmt", "/cydevia/ria/images/topicIconsSmall/users.png",
                    Localization.getString("navigation.topic.accessManagement"), JSPageWidgetEnum.RepoAM, inaccesibleMsg, true));
        }
        userMngmtChildren.add(createJSPage(site, "user_management/permissions", "/cydevia/ria/images/topicIconsSmall/users.png",
                Localization.getString("navigation.topic.permissionsManagement"), JSPageWidgetEnum.Perms, inaccesibleMsg, true));

        // Do not show these nodes on the project level
        if (context.getScope().getProjectId() == null) {
            userMngmtChildren.add(createJSPage(site, "user_management/autocreate", "/cydevia/ria/images/topicIconsSmall/users.png",
                    Localization.getString("navigation.topic.autoCreate"), JSPageWidgetEnum.AutoCreate, inaccesibleMsg, true));
            userMngmtChildren.add(createJSPage(site, "user_management/ldap", "/cydevia/ria/images/topicIconsSmall/users.png",
                    Localization.getString("administration.ldapConfiguration"), JSPageWidgetEnum.LDAPConfiguration, inaccesibleMsg, true));
            userMngmtChildren.add(createJSPage(site, "user_management/useraccountvault", "/cydevia/ria/images/topicIconsSmall/users.png",
                    Localization.getString("navigation.topic.userAccountVault"), JSPageWidgetEnum.UserAccountVault, inaccesibleMsg, true));
        }

        // Extender pages are merged after the built-ins so that getInvalidNodeIds sees them: an
        // extender page with id "users" maps to "user_management/users" and is skipped.
        addCustomAdministrationNodes(id, Localization.getString("navigation.topic.userManagement"), userMngmtChildren, site);
        userMngmt.setChildren(userMngmtChildren);
        return userMngmt;
    }

    /**
     * For each parent node that the extender provider offers for the scope, creates a folder and
     * fills it through addCustomAdministrationNodes under that parent id. Parent ids already
     * present among the children (compared unprefixed, since the parent is null) are skipped, so
     * extenders cannot replace built-in folders. The blocked-id list is built once before the
     * loop.
     */
    public static void addCustomAdministrationParentNodes(ArrayList<INode> children, IPortalSite site) {
        IScope scope = site.getContext().getScope();
        List<AdministrationPageExtender> parentNodes = administrationExtenderProvider.getParentNodes(scope);
        List<String> invalidNodeIds = getInvalidNodeIds(null, children);
        for (AdministrationPageExtender parentNode : parentNodes) {
            if (!invalidNodeIds.contains(parentNode.getParentNodeId())) {
                // Extender folders carry no URL hash and no message and are always visible; their
                // content comes entirely from the provider.
                Folder folder = new Folder(parentNode.getParentNodeId(), parentNode.getParentNodeIconUrl(), parentNode.getParentNodeName(), null, null, true, null);
                folder.setPortalSite(site);
                ArrayList<INode> folderChildren = new ArrayList<>();
                addCustomAdministrationNodes(parentNode.getParentNodeId(), parentNode.getParentNodeName(), folderChildren, site);
                folder.setChildren(folderChildren);
                children.add(folder);
            }
        }
    }

    /**
     * With a parent id, asks the provider for the nodes under that parent and builds ids
     * "parent/extenderId"; with a null parent, asks for root nodes and uses the extender id alone.
     * The prefixed id serves both as collision key and as URL hash path, while the page keeps the
     * bare extender id. A null list adds nothing; added pages are visible, have no message and
     * open the extender's page URL for the scope.
     */
    public static void addCustomAdministrationNodes(String parentNodeId, String parentNodeName, ArrayList<INode> children, IPortalSite site) {
        IScope scope = site.getContext().getScope();
        List<AdministrationPageExtender> nodesForParentNode = parentNodeId != null
                ? administrationExtenderProvider.getNodesForParentNode(scope, parentNodeId, parentNodeName)
                : administrationExtenderProvider.getRootNodes(scope);
        if (nodesForParentNode != null) {
            // Computed once on entry, so only the nodes present before this call are checked; two
            // extenders returning the same id under one parent are both added.
            List<String> invalidNodeIds = getInvalidNodeIds(parentNodeId, children);
            for (AdministrationPageExtender extender : nodesForParentNode) {
                String id = parentNodeId != null ? parentNodeId + "/" + extender.getId() : extender.getId();
                if (!invalidNodeIds.contains(id)) {
                    HTMLPage page = new HTMLPage(extender.getId(), extender.getIconUrl(), extender.getName(), getPortal().createUrlHash(site.getContext(), id, null),
                            null, null, null, null, true, true, extender.getPageUrl(scope), true);
                    page.setPortalSite(site);
                    children.add(page);
                }
            }
        }
    }

    /**
     * Returns null when no extender is registered under the id, so callers must handle a missing
     * topic.
     */
    public static Folder createCustomFolder(String id, IPortalSite site) {
        NavigationExtender extender = navigationTopicProvider.getExtender(id);
        return extender != null ? createCustomFolder(extender, site) : null;
    }

    /**
     * The topic folder's URL hash comes from the extender id, and that id also starts the path for
     * every nested node built below.
     */
    private static Folder createCustomFolder(NavigationExtender extender, IPortalSite site) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(site.getContext().getScope());
        PortalSiteContext context = site.getContext();
        Folder folder = new Folder(extender.getId(), extender.getIconUrl(), extender.getLabel(), getPortal().createUrlHash(context, extender.getId(), null), null, true, null);
        String path = extender.getId();
        populateCustomTopic(folder, extender, contextId, site, path);
        return folder;
    }

    /**
     * Converts the extender's root nodes for the context into folder children and, when the
     * extender supplies a page URL, adds a default page at the topic path itself.
     */
    private static void populateCustomTopic(Folder folder, NavigationExtender extender, IContextId contextId, IPortalSite site, String path) {
        ArrayList<INode> nodes = new ArrayList<>();
        List<NavigationExtenderNode> rootNodes = extender.getRootNodes(contextId);
        for (NavigationExtenderNode node : rootNodes) {
            // Nodes with children become folders and leaves become pages. A leaf without a page
            // URL is dropped, as in the nested case.
            if (!node.getChildren().isEmpty()) {
                nodes.add(populateCustomNodeFolder(folder, node, contextId, site, path));
            } else {
                INode leaf = populateCustomNode(folder, node, contextId, site, path);
                if (leaf != null) {
                    nodes.add(leaf);
                }
            }
            folder.setChildren(nodes);
        }
        // A null URL, or one rejected by isEmptyTrimmed, leaves the folder without a default page.
        String pageUrl = extender.getPageUrl(contextId);
        if ((pageUrl != null) && !StringUtils.isEmptyTrimmed(pageUrl)) {
            HTMLPage page = createCustomPage(extender, site, pageUrl, path);
            page.setPortalSite(site);
            page.setParent(folder);
            folder.setDefaultPage(page);
        }
    }

    /**
     * Recursively builds a folder for a node that has children. The path is extended with the node
     * id before the children are visited, so nesting shows in the hashes: topic "ext", folder "a",
     * leaf "b" gives leaf hash "ext/a/b". The folder's own default page, if any, uses "ext/a". The
     * folder itself has no URL hash, and recursion depth follows the depth of the extender's tree.
     */
    private static INode populateCustomNodeFolder(IFolder parent, NavigationExtenderNode extender, IContextId contextId, IPortalSite site, String path) {
        Folder folder = new Folder(extender.getId(), extender.getIconUrl(), extender.getLabel(), null, null, true, null);
        ArrayList<INode> nodes = new ArrayList<>();
        List<NavigationExtenderNode> children = extender.getChildren();
        path = path + "/" + extender.getId();
        for (NavigationExtenderNode child : children) {
            if (!child.getChildren().isEmpty()) {
                nodes.add(populateCustomNodeFolder(folder, child, contextId, site, path));

            } else {
                INode node = populateCustomNode(folder, child, contextId, site, path);
                if (node != null) {
                    nodes.add(node);
                }
            }
        }
        folder.setChildren(nodes);
        folder.setPortalSite(site);
        folder.setParent(parent);
        String pageUrl = extender.getPageUrl(contextId);
        if ((pageUrl != null) && !StringUtils.isEmptyTrimmed(pageUrl)) {
            HTMLPage page = createCustomPage(extender, site, pageUrl, path);
            page.setPortalSite(site);
            page.setParent(folder);
            folder.setDefaultPage(page);
        }
        return folder;
    }

    /**
     * Returns null when the node has no usable page URL; both callers drop null results, so such
     * leaves vanish from the tree. For topic "ext" and node "b" the page hash path is "ext/b".
     */
    private static INode populateCustomNode(IFolder folder, NavigationExtenderNode extender, IContextId contextId, IPortalSite site, String path) {
        String pageUrl = extender.getPageUrl(contextId);
        path = path + "/" + extender.getId();
        if ((pageUrl != null) && !StringUtils.isEmptyTrimmed(pageUrl)) {
            HTMLPage page = createCustomPage(extender, site, pageUrl, path);
            page.setPortalSite(site);
            page.setParent(folder);
            return page;
        }
        return null;
    }

    /**
     * Appends a login token only when the node reports requiresToken; otherwise the extender's URL
     * is used unchanged.
     */
    private static HTMLPage createCustomPage(NavigationExtenderNode extender, IPortalSite site, String pageUrl, String path) {
        HTMLPage page = new HTMLPage(extender.getId(), extender.getIconUrl(), extender.getLabel(), getPortal().createUrlHash(site.getContext(), path, null), null, null,
                null, null, true, true, extender.requiresToken() ? tokenizeUrl(pageUrl): pageUrl, true);
        return page;
    }

    /**
     * Same construction for the topic-level extender, used for the default page of a custom topic
     * folder.
     */
    private static HTMLPage createCustomPage(NavigationExtender extender, IPortalSite site, String pageUrl, String path) {
        HTMLPage page = new HTMLPage(extender.getId(), extender.getIconUrl(), extender.getLabel(), getPortal().createUrlHash(site.getContext(), path, null), null, null,
                null, null, true, true, extender.requiresToken() ? tokenizeUrl(pageUrl) : pageUrl, true);
        return page;
    }

    /**
     * A token for the current user is generated for each URL built here. Whether '?' occurs
     * anywhere in the URL decides the separator: "/x" becomes "/x?token=T" and "/x?a=1" becomes
     * "/x?a=1&amp;token=T".
     */
    private static String tokenizeUrl(@NotNull String url) {
        String token = Tokenizer.getInstance().generateToken(securityService.getCurrentUser());
        String result;
        if (url.indexOf('?') != -1) {
            // The separator is the HTML entity "&amp;", not a bare '&', so the URL is expected to
            // be HTML-escaped when it is used.
            result = url + "&amp;token=" + token;
        } else {
            result = url + "?token=" + token;
        }
        return result;
    }

    /**
     * Builds the collision keys for existing children. With parent "workitems" and children ids
     * "form" and "queries" the result is "workitems/form" and "workitems/queries"; with a null
     * parent the ids are returned as they are. An empty children list gives an empty result, which
     * blocks nothing.
     */
    private static List<String> getInvalidNodeIds(String parentNodeId, ArrayList<INode> children) {
        List<String> result = new ArrayList<>();
        for (INode node : children) {
            result.add((parentNodeId != null ? parentNodeId + "/" : "") + node.getID());
        }
        return result;
    }

    /**
     * The projects administration page has id "projects_administration" and is always listed.
     */
    public static JSPage createProjectsAdministrationPage(PortalSite site, String inaccesibleMsg) {
        String path = "projects_administration";
        String icon = "/cydevia/ria/images/topicIcons/project.png";
        String name = Localization.getString("navigation.topic.projects");
        return createJSPage(site, path, icon, name, JSPageWidgetEnum.ProjectsAdministration, inaccesibleMsg, true);
    }

    /**
     * Top-level templates page, always listed, with id and hash "templates".
     */
    public static JSPage createProjectTemplatesPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "templates", "/cydevia/ria/images/topicIcons/projectTemplate.png", Localization.getString("navigation.topic.projectTemplates"),
                JSPageWidgetEnum.ProjectTemplates, inaccesibleMsg, true);
    }

    /**
     * The export templates page lives under the work items administration path
     * "workitems/exporttemplates".
     */
    public static JSPage createExportTemplatesPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "workitems/exporttemplates", "/cydevia/ria/images/topicIconsSmall/workItems.png",
                Localization.getString("navigation.topic.exportTemplates"), JSPageWidgetEnum.ExportTemplates, inaccesibleMsg, true);
    }

    /**
     * The test export templates page lives under "testing/testexporttemplates" and is added only
     * inside the testing folder's license-gated block.
     */
    public static JSPage createTestsExportTemplatesPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "testing/testexporttemplates", "/cydevia/ria/images/topicIconsSmall/tests.png",
                Localization.getString("navigation.topic.testExportTemplates"), JSPageWidgetEnum.TestExportTemplates, inaccesibleMsg, true);
    }

    /**
     * The project form page, labelled with the "definition.project" key, always listed.
     */
    public static JSPage createSingleProjectAdministrationPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "project_administration", "/cydevia/ria/images/topicIcons/project.png", Localization.getString("definition.project"),
                JSPageWidgetEnum.ProjectForm, inaccesibleMsg, true);
    }

    /**
     * Builds the work item administration folder, which has no URL hash and no default page. In a
     * group scope only the time points page is added; otherwise the full list follows. Most
     * children take the caller's message, while a few pages compute their own from canRead and a
     * license. The order of add calls is the order shown in the tree.
     */
    public static Folder createWorkItemsAdministrationFolder(PortalSite site, PortalSiteContext context, String inaccesibleMsg, boolean canRead, boolean isGroup) {
        PObjectDataProvider.scopeToContextId(context.getScope());
        Folder workItemFolder = new Folder("workitems", "/cydevia/ria/images/topicIcons/workItems.png", Localization.getString("definition.workItems"),
                null, inaccesibleMsg, true, null);
        workItemFolder.setPortalSite(site);
        ArrayList<INode> workitemsChildren = new ArrayList<>();
        // A group scope gets only time points; custom extender nodes are still appended
        // afterwards.
        if (isGroup) {
            workitemsChildren.add(createJSPage(site, "workitems/timepoints", "/cydevia/ria/images/topicIconsSmall/workItems.png",
                    Localization.getString("administration.workItems.timePoints"), JSPageWidgetEnum.TimePoints, inaccesibleMsg, true));
        } else {
            workitemsChildren.add(createJSPage(site, "workitems/autoassignment", "/cydevia/ria/images/topicIconsSmall/workItems.png",
                    Localization.getString("administration.workItems.autoAssignment"), JSPageWidgetEnum.AutoassignmentForm, inaccesibleMsg, true));
            // Detail and designer pages are created hidden; they are reached from their listed
            // parent pages through their hash paths.
            workitemsChildren.add(createJSPage(site, "workitems/autoassignmentdetail", "/cydevia/ria/images/topicIconsSmall/workItems.png",
                    Localization.getString("administration.workItems.autoAssignmentConfiguration"), JSPageWidgetEnum.AutoassignmentDetail, inaccesibleMsg, false));
            workitemsChildren.add(createJSPage(site, "workitems/calculatedfields", "/cydevia/ria/images/topicIconsSmall/workItems.png",
                    Localization.getString("administration.workItems.calculatedFields"), JSPageWidgetEnum.CalculatedFields, inaccesibleMsg, true));
            workitemsChildren.add(createJSPage(site, "workitems/calculatedfieldsdetail", "/cydevia/ria/images/topicIconsSmall/workItems.png",
                    Localization.getString("administration.workItems.calculatedFieldsConfiguration"), JSPageWidgetEnum.CalculatedFieldsDetail, inaccesibleMsg, false));
            // categories are available only for Project context
            if (context.getScope().getProjectId() != null) {
                workitemsChildren.add(createJSPage(site, "workitems/categories", "/cydevia/ria/images/topicIconsSmall/workItems.png",
                        Localization.getString("administration.workItems.categories"), JSPageWidgetEnum.Categories, inaccesibleMsg, true));
            }
            workitemsChildren.add(createFileAdminPage(site, "workitems/customfields", "customfields", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                    .getString("definition.customFields"), inaccesibleMsg, true));
            workitemsChildren.add(createJSPage(site, "workitems/customfieldsdesigner", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                    .getString("administration.workItems.customFieldsDesigner"), JSPageWidgetEnum.CFDesigner, inaccesibleMsg, false));
            workitemsChildren.add(createFileAdminPage(site, "workitems/enumerations", "enumerations", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                    .getString("administration.workItems.enumerations"), inaccesibleMsg, true));
            workitemsChildren.add(createJSPage(site, "workitems/enumdesigner", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                    .getString("administration.workItems.enumerationDesigner"), JSPageWidgetEnum.EnumDesigner, inaccesibleMsg, false));
            // Sub-pages built by the public factories above are inserted here so that those
            // factories can also be used on their own.
            workitemsChildren.add(createExportTemplatesPage(site, inaccesibleMsg));
            workitemsChildren.add(createFormPage(site, inaccesibleMsg));
            workitemsChildren.add(createFormMenusPage(site, inaccesibleMsg));
            // Permission is passed as true, so the only message this page can get is the wiki
            // license one.
            workitemsChildren.add(createXMLPage(site, true));

            workitemsChildren.add(createFormFilterPage(site, inaccesibleMsg));
            workitemsChildren.add(createFormLayoutPage(site, inaccesibleMsg));
            workitemsChildren.add(createLinkedMenuPage(site, inaccesibleMsg));
            workitemsChildren.add(createLinkingMenuPage(site, inaccesibleMsg));
            workitemsChildren.add(createLinkingSettingsPage(site, inaccesibleMsg));
            boolean canUseLiveplan = ReportsPolicy.getPolicy().canUseLiveplan();
            // The liveplan message combines canRead with the liveplan license, and the same
            // license decides whether the page is listed.
            workitemsChildren.add(createPlanningPage(site, getInaccesibleMsg(canRead, canUseLiveplan), canUseLiveplan));
            workitemsChildren.add(createFileAdminPage(site, "workitems/queries", "queries", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                    .getString("administration.workItems.queries"), inaccesibleMsg, true));
            workitemsChildren.add(createReadOnlyPage(site, inaccesibleMsg));
            workitemsChildren.add(createReadOnlyFiedlsPage(site, inaccesibleMsg));
            // The round-trip page computes its own message from canRead and the modules license
            // instead of using the caller's message.
            workitemsChildren.add(createRoundTripTemplateAdminPage(site, canRead));
            workitemsChildren.add(createFileAdminPage(site, "workitems/table", "table_settings", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                    .getString("administration.workItems.tableconfiguration"), inaccesibleMsg, true));
            workitemsChildren.add(createJSPage(site, "workitems/timepoints", "/cydevia/ria/images/topicIconsSmall/workItems.png",
                    Localization.getString("administration.workItems.timePoints"), JSPageWidgetEnum.TimePoints, inaccesibleMsg, true));
            workitemsChildren.add(createWorkitemTypeEnumPage(site, inaccesibleMsg));
            workitemsChildren.add(createFileAdminPage(site, "workitems/voting", "voting", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                    .getString("administration.workItems.voting"), inaccesibleMsg, true));
            workitemsChildren.add(createJSPage(site, "workitems/workrecordsdesigner", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                    .getString("administration.workItems.workRecords"), JSPageWidgetEnum.WRDesigner, inaccesibleMsg, true));
            workitemsChildren.add(createWorkItemWorkflowPage(site, inaccesibleMsg));
            // The workflow designer is hidden; its message combines canRead with the workflow
            // designer license.
            workitemsChildren.add(createJSPage(site, "workitems/workflowdesigner", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                    .getString("administration.workItems.workflowDesigner"), JSPageWidgetEnum.WorkItemsWFDesigner, getInaccesibleMsg(
                    canRead, trackerService.getTrackerPolicy().canUseWFDesigner()), false));
            // Do not show this node on the project level
            if (context.getScope().getProjectId() == null) {
                // The working calendar appears only outside a project; both visibility and message
                // follow the calendar editor license.
                boolean canUseCalendarEditor = trackerService.getTrackerPolicy().canUseCalendarEditor();
                workitemsChildren.add(createJSPage(site, "workitems/calendar", "/cydevia/ria/images/topicIconsSmall/workItems.png", Localization
                        .getString("administration.workItems.workingCalendar"), JSPageWidgetEnum.CalendarBase, getInaccesibleMsg(canRead, canUseCalendarEditor),
                        canUseCalendarEditor));
            }
        }
        // Custom administration pages land under "workitems" after every built-in child, so
        // built-in ids win on collision.
        addCustomAdministrationNodes(WORKITEMS_TOPIC_ID, Localization.getString("definition.workItems"), workitemsChildren, site);
        workItemFolder.setChildren(workitemsChildren);
        return workItemFolder;
    }

    public static JSPage createWorkItemWorkflowPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "workitems/workflow", "/cydevia/ria/images/topicIconsSmall/workItems.png",
                Localization.getString("administration.workItems.workflow"), JSPageWidgetEnum.WorkItemWorkflowPage, inaccesibleMsg, true);
    }

    /**
     * The testing folder itself carries no message even though its children get the caller's
     * message. The workflow configurator is obtained for the scope's project, which getProject
     * returns as null outside a project scope.
     */
    public static Folder createTestingAdministrationFolder(PortalSite site, String inaccesibleMsg, boolean canRead) {
        Folder testing = new Folder("testing", "/cydevia/ria/images/topicIcons/testruns.png", Localization
                .getString("navigation.topic.testing"), null, null, true, null);
        testing.setPortalSite(site);
        ArrayList<INode> testingChildren = new ArrayList<>();
        // A new accessor is created on each call, and its service must be the internal testing
        // service type for this cast to succeed.
        ITestManagementInternalService testingService = (ITestManagementInternalService) new TestManagementServiceAccessor().getTestingService();
        ITestRunWorkflowConfigurator workflowConfigurator = testingService.getWorkflowConfigurator(getProject(site.getContext()));

        // The testing administration license gates configuration, export templates, the
        // enumerations, custom fields and the workflow pages; without it only the step keys page,
        // plus the parameters library in a project, remains.
        if (testingService.getPolicy().canUseAdministration()) {
            testingChildren.add(createJSPage(site, "testing/configuration", "/cydevia/ria/images/topicIconsSmall/tests.png", Localization
                    .getString("navigation.topic.configuration"), JSPageWidgetEnum.TestingConfiguration, inaccesibleMsg, true));

            testingChildren.add(createTestsExportTemplatesPage(site, inaccesibleMsg));

            testingChildren.add(createJSPage(site, "testing/test_result_enumeration", "/cydevia/ria/images/topicIconsSmall/tests.png",
                    Localization.getString("navigation.topic.enumeration.testResults"), JSPageWidgetEnum.TestResultEnumDesigner, inaccesibleMsg, true));
            testingChildren.add(createJSPage(site, "testing/test_run_custom_fields", "/cydevia/ria/images/topicIconsSmall/tests.png",
                    Localization.getString("navigation.topic.testRunCustomFields"), JSPageWidgetEnum.TestRunCustomFields,
                    inaccesibleMsg, true));
            // The test run status enumeration appears only when the workflow configurator allows
            // standalone status configuration.
            if (workflowConfigurator.allowStandaloneTestRunStatusesConfiguration()) {
                testingChildren.add(createJSPage(site, "testing/test_run_status_enumeration", "/cydevia/ria/images/topicIconsSmall/tests.png",
                        Localization.getString("navigation.topic.enumeration.testRunStatuses"), JSPageWidgetEnum.TestRunStatusEnumDesigner,
                        inaccesibleMsg, true));
            }
            testingChildren.add(createJSPage(site, "testing/test_run_type_enumeration", "/cydevia/ria/images/topicIconsSmall/tests.png",
                    Localization.getString("navigation.topic.enumeration.testRunTypes"), JSPageWidgetEnum.TestRunTypeEnumDesigner, inaccesibleMsg, true));

            // The test run workflow page appears only when the configurator allows workflow
            // configuration.
            if (workflowConfigurator.allowWorkflowConfiguration()) {
                testingChildren.add(createJSPage(site, "testing/workflow", "/cydevia/ria/images/topicIconsSmall/tests.png", Localization
                        .getString("navigation.topic.testRunWorkflow"), JSPageWidgetEnum.TestRunWorkflowPage, inaccesibleMsg, true));
            }
            testingChildren.add(createJSPage(site, "testing/workflowdesigner", "/cydevia/ria/images/topicIconsSmall/tests.png", Localization
                    .getString("administration.workItems.workflowDesigner"), JSPageWidgetEnum.TestRunsWFDesigner, getInaccesibleMsg(
                    canRead, trackerService.getTrackerPolicy().canUseWFDesigner()), false));
        }
        testingChildren.add(createJSPage(site, "testing/test_step_keys_enumeration", "/cydevia/ria/images/topicIconsSmall/tests.png",
                Localization.getString("navigation.topic.enumeration.testStepKeys"), JSPageWidgetEnum.TestStepKeysEnumDesigner, inaccesibleMsg, true));

        // The test parameters library is offered only in a project scope.
        if (site.getContext().getScope().getProjectId() != null) {
            testingChildren.add(createJSPage(site, "testing/test_parameters_library", "/cydevia/ria/images/topicIconsSmall/tests.png",
                    Localization.getString("navigation.topic.testParametersLibrary"), JSPageWidgetEnum.TestParametersLibrary, inaccesibleMsg, true));
        }
        addCustomAdministrationNodes("testing", Localization.getString("navigation.topic.testing"), testingChildren, site);

        testing.setChildren(testingChildren);
        return testing;
    }

    /**
     * Returns null outside a project scope; otherwise the tracker project for the scope's id.
     */
    @Nullable
    private static IProject getProject(@NotNull PortalSiteContext siteContext) {
        String projectId = siteContext.getScope().getProjectId();
        return projectId != null ? trackerService.getTrackerProject(projectId) : null;
    }

    /**
     * Uses two icon sizes from SharedPlanItem: small for the child pages and topic-tree size for
     * the folder itself.
     */
    public static Folder createPlansAdministrationFolder(PortalSite site, String inaccesibleMsg) {
        final String smallIcon = SharedPlanItem.getNavigationIconHtml(ServerUiContext.getInstance(), FontIcon.Size.Small);
        final String mediumIcon = SharedPlanItem.getNavigationIconHtml(ServerUiContext.getInstance(), FontIcon.Size.TopicTree);

        Folder plans = new Folder("plans", mediumIcon, Localization.getString("navigation.topic.administration.plans"), null, null, true, null);
        plans.setPortalSite(site);
        ArrayList<INode> plansChildren = new ArrayList<>();

        plansChildren.add(createJSPage(site, "testing/plan_custom_fields", smallIcon, Localization.getString("navigation.topic.planCustomFields"), JSPageWidgetEnum.PlanCustomFields, inaccesibleMsg, true));
        plansChildren.add(createJSPage(site, "plans/plan_status_enumeration", smallIcon, Localization.getString("navigation.topic.enumeration.planStatuses"), JSPageWidgetEnum.PlanStatusEnumDesigner, inaccesibleMsg, true));

        // Plan templates are offered only in a project scope.
        if (site.getContext().getScope().getProjectId() != null) {
            plansChildren.add(createJSPage(site, "plans/plan_templates", smallIcon, Localization.getString("navigation.topic.planTemplates"), JSPageWidgetEnum.PlanTemplates, inaccesibleMsg, true));
        }

        plans.setChildren(plansChildren);
        return plans;
    }

    /**
     * The variants administration page, always listed, with id "variants".
     */
    public static JSPage createVariantsAdministrationPage(PortalSite site, String inaccesibleMsg) {
        final JSPage variantsPage = createJSPage(site, "variants", "/cydevia/ria/images/topicIcons/variants.png", Localization
                .getString("navigation.topic.administration.variants"), JSPageWidgetEnum.VariantsAdministration,
                inaccesibleMsg, true);
        variantsPage.setPortalSite(site);
        return variantsPage;
    }

    /**
     * The folder is usable when either the reports or the QCentre license is present, while each
     * child follows its own license. With only the reports license, the descriptors and source
     * code report pages are listed, and the three QCentre pages are hidden with the license
     * message.
     */
    public static Folder createReportsAdministrationFolder(IPortalSite site, boolean canRead) {
        boolean canUseReports = ReportsPolicy.getPolicy().canUseReports();
        boolean canUseQCentre = ReportsPolicy.getPolicy().canUseQCentre();
        boolean canUseFolder = canUseReports || canUseQCentre;
        Folder reports = new Folder(REPORTS_TOPIC_ID, "/cydevia/ria/images/topicIcons/" + REPORTS_TOPIC_ID
                + ".png", Localization.getString("navigation.topic.reports"), null, getInaccesibleMsg(canRead, canUseFolder),
                canUseFolder, null);
        reports.setPortalSite(site);
        ArrayList<INode> reportsChildren = new ArrayList<>();
        String inaccesibleMsgReports = getInaccesibleMsg(canRead, canUseReports);
        String inaccesibleMsgQCentre = getInaccesibleMsg(canRead, canUseQCentre);
        reportsChildren.add(createFileAdminPage(site, "reports/report_descriptors", "report_descriptors",
                "/cydevia/ria/images/topicIconsSmall/reports.png",
                Localization.getString("navigation.topic.reportDescriptors"), inaccesibleMsgReports, canUseReports));
        reportsChildren.add(createFileAdminPage(site, "reports/workitem_metrics", "workitem_metrics", "/cydevia/ria/images/topicIconsSmall/reports.png", Localization
                .getString("navigation.topic.workItemMetrics"), inaccesibleMsgQCentre, canUseQCentre));
        reportsChildren.add(createFileAdminPage(site, "reports/workitem_quality_report", "workitem_quality_report", "/cydevia/ria/images/topicIconsSmall/reports.png",
                Localization.getString("navigation.topic.workItemQualityReport"), inaccesibleMsgQCentre, canUseQCentre));
        reportsChildren.add(createFileAdminPage(site, "reports/process_quality_report", "process_quality_report", "/cydevia/ria/images/topicIconsSmall/reports.png",
                Localization.getString("navigation.topic.processQualityReport"), inaccesibleMsgQCentre, canUseQCentre));
        reportsChildren.add(createFileAdminPage(site, "reports/reports_config", "reports_config",
                "/cydevia/ria/images/topicIconsSmall/reports.png",
                Localization.getString("navigation.topic.sourceCodeReports"), inaccesibleMsgReports, canUseReports));
        addCustomAdministrationNodes(REPORTS_TOPIC_ID, Localization.getString("navigation.topic.reports"), reportsChildren, site);
        reports.setChildren(reportsChildren);
        return reports;
    }

    /**
     * The site is cast to PortalSite for several children, so callers must pass a PortalSite
     * instance or a ClassCastException follows.
     */
    public static Folder createPortalAdministrationFolder(IPortalSite site, String inaccesibleMsg) {
        PortalSiteContext context = site.getContext();
        Folder folder = new Folder("portal", "/cydevia/ria/images/topicIcons/portal.png", Localization
                .getString("administration.portal"), null, inaccesibleMsg, true, null);
        folder.setPortalSite(site);
        ArrayList<INode> children = new ArrayList<>();
        children.add(createFileAdminPage(site, "portal/shortcuts", "shortcuts", "/cydevia/ria/images/topicIconsSmall/portal.png", Localization
                .getString("administration.portal.shortcuts"), inaccesibleMsg, true));
        // create defaultProjectFavoritesShortcuts page
        children.add(createDefaultProjectFavoritesShortcutsAdministrationPage((PortalSite) site, inaccesibleMsg));
        // Create defaultGroupFavoritesShortcuts page only outside of a project
        if (context.getScope().getProjectId() == null) {
            children.add(createDefaultGroupFavoritesShortcutsAdministrationPage((PortalSite) site, inaccesibleMsg));
        }
        // The views page is listed only when the canUsePDI check passes; the topic configuration
        // page is always hidden and reached through its hash.
        children.add(createJSPage(site, "portal/views", "/cydevia/ria/images/topicIconsSmall/portal.png", Localization
                .getString("administration.portal.views"), JSPageWidgetEnum.ViewsPage, inaccesibleMsg, trackerService.getTrackerPolicy().canUsePDI()));
        children.add(createJSPage(site, "portal/topics", "/cydevia/ria/images/topicIconsSmall/portal.png", Localization
                .getString("administration.portal.topics"), JSPageWidgetEnum.TopicViewPage, inaccesibleMsg, true));
        children.add(createJSPage(site, "portal/topicconfiguration", "/cydevia/ria/images/topicIconsSmall/portal.png", Localization
                .getString("administration.portal.topicsConfiguration"), JSPageWidgetEnum.TopicConfigurationPage, inaccesibleMsg, false));
        children.add(createLanguagesPage((PortalSite) site, inaccesibleMsg));
        children.add(createLanguagePage((PortalSite) site, inaccesibleMsg));

        addCustomAdministrationNodes("portal", Localization.getString("administration.portal"), children, site);

        folder.setChildren(children);
        return folder;
    }

    /**
     * Psml-backed page: id "announcements" maps to "/administration/announcements.psml", with hash
     * "announcements".
     */
    public static Page createAnnouncementsAdministrationPage(IPortalSite site, String inaccesibleMsg) {
        return createFileAdminPage(site, "announcements", "announcements", "/cydevia/ria/images/topicIcons/announcements.png", Localization
                .getString("navigation.topic.announcements"), inaccesibleMsg, true);
    }

    /**
     * Psml-backed page: id "index" maps to "/administration/index.psml", with hash "index".
     */
    public static Page createIndexAdministrationPage(IPortalSite site, String inaccesibleMsg) {
        return createFileAdminPage(site, "index", "index", "/cydevia/ria/images/topicIcons/indexAndCache.png", Localization
                .getString("navigation.topic.indexAndCache"), inaccesibleMsg, true);
    }

    /**
     * The scheduler page uses the SchedulerPage widget and is always listed.
     */
    public static Page createSchedulerAdministrationPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "scheduler", "/cydevia/ria/images/topicIcons/scheduler.png", Localization
                .getString("administration.scheduler"), JSPageWidgetEnum.SchedulerPage, inaccesibleMsg, true);
    }

    /**
     * The notification settings page appears only outside a project; the layout detail page is
     * hidden with an empty icon. Custom nodes are appended under "notifications".
     */
    public static Folder createNotificationAdministrationFolder(PortalSite site, String inaccesibleMsg) {
        PortalSiteContext context = site.getContext();

        Folder folder = new Folder("notifications", "/cydevia/ria/images/topicIcons/notification.png", Localization
                .getString("administration.notifications"), null, inaccesibleMsg, true, null);
        folder.setPortalSite(site);
        ArrayList<INode> children = new ArrayList<>();
        if (context.getScope().getProjectId() == null) {
            children.add(createJSPage(site, "notifications/notification_config", "/cydevia/ria/images/topicIconsSmall/notification.png", Localization
                    .getString("administration.notifications.settings"), JSPageWidgetEnum.NotificationConfig, inaccesibleMsg, true));
        }
        children.add(createJSPage(site, "notifications/notification_targets", "/cydevia/ria/images/topicIconsSmall/notification.png", Localization
                .getString("navigation.topic.eventsAndTargets"), JSPageWidgetEnum.NotificationsPage, inaccesibleMsg, true));
        children.add(createJSPage(site, "notifications/notification_layouts", "/cydevia/ria/images/topicIconsSmall/notification.png", Localization
                .getString("administration.notifications.layouts"), JSPageWidgetEnum.NotificationLayoutsPage, inaccesibleMsg, true));
        children.add(createJSPage(site, "notifications/notification_layouts_detail", "", Localization
                .getString("administration.notifications.notificationLayoutConfiguration"), JSPageWidgetEnum.NotificationLayoutsDetailPage, inaccesibleMsg,
                false));

        addCustomAdministrationNodes("notifications", Localization.getString("administration.notifications"), children, site);

        folder.setChildren(children);
        return folder;
    }

    /**
     * The artifacts page appears only in a project scope; the folder icon path is built from
     * BUILDS_TOPIC_ID ("/cydevia/ria/images/topicIcons/builds.png").
     */
    public static Folder createBuildingAdministrationFolder(IPortalSite site, String inaccesibleMsg) {
        Folder building = new Folder("building", "/cydevia/ria/images/topicIcons/" + BUILDS_TOPIC_ID
                + ".png", Localization.getString("administration.building"), null, inaccesibleMsg, true, null);
        building.setPortalSite(site);
        ArrayList<INode> buildingChildren = new ArrayList<>();
        PortalSiteContext context = site.getContext();
        if (context.getScope().getProjectId() != null) {
            buildingChildren.add(createFileAdminPage(site, "building/artifacts", "artifacts", "/cydevia/ria/images/topicIconsSmall/builds.png", Localization
                    .getString("administration.building.artifacts"), inaccesibleMsg, true));
        }
        buildingChildren.add(createFileAdminPage(site, "building/descriptors", "build_descriptors", "/cydevia/ria/images/topicIconsSmall/builds.png", Localization
                .getString("administration.building.descriptors"), inaccesibleMsg, true));
        buildingChildren.add(createFileAdminPage(site, "building/build_workitem_reports", "build_workitem_reports",
                "/cydevia/ria/images/topicIconsSmall/builds.png",
                Localization.getString("administration.building.workItemReports"), inaccesibleMsg, true));

        addCustomAdministrationNodes("building", Localization.getString("administration.building"), buildingChildren, site);

        building.setChildren(buildingChildren);
        return building;
    }

    /**
     * Builds the wiki administration folder; the workflow designer child is hidden and computes
     * its message from canRead and the workflow designer license, while the others take the
     * caller's message.
     */
    public static Folder createWikiAdministrationFolder(PortalSite site, String inaccesibleMsg, boolean canRead) {
        Folder wiki = new Folder("wiki", "/cydevia/ria/images/topicIcons/documentsAndWiki.png", Localization
                .getString("navigation.topic.administration.wiki"), null, inaccesibleMsg, true, null);
        wiki.setPortalSite(site);
        ArrayList<INode> wikiChildren = new ArrayList<>();
        wikiChildren.add(createFileAdminPage(site, "wiki/export", "wiki_export", "/cydevia/ria/images/topicIconsSmall/documentsAndWiki.png", Localization
                .getString("navigation.topic.export"), inaccesibleMsg, true));
        wikiChildren.add(createJSPage(site, "wiki/custom_fields", "/cydevia/ria/images/topicIconsSmall/documentsAndWiki.png",
                Localization.getString("navigation.topic.documentCustomFields"), JSPageWidgetEnum.DocumentsCustomFields, inaccesibleMsg, true));
        wikiChildren.add(createJSPage(site, "wiki/types", "/cydevia/ria/images/topicIconsSmall/documentsAndWiki.png",
                Localization.getString("navigation.topic.documentTypes"), JSPageWidgetEnum.DocumentTypeEnumDesigner, inaccesibleMsg, true));
        wikiChildren.add(createDocumentWorkflowPage(site, inaccesibleMsg));
        wikiChildren.add(createJSPage(site, "wiki/workflowdesigner", "/cydevia/ria/images/topicIconsSmall/documentsAndWiki.png", Localization
                .getString("administration.workItems.workflowDesigner"), JSPageWidgetEnum.DocumentsWFDesigner,
                getInaccesibleMsg(canRead, trackerService.getTrackerPolicy().canUseWFDesigner()), false));
        wikiChildren.add(createFileAdminPage(site, "wiki/actions", "actions", "/cydevia/ria/images/topicIconsSmall/documentsAndWiki.png", Localization
                .getString("navigation.topic.mergingDocuments"), inaccesibleMsg, true));

        addCustomAdministrationNodes("wiki", Localization.getString("navigation.topic.administration.wiki"), wikiChildren, site);

        wiki.setChildren(wikiChildren);
        return wiki;
    }

    /**
     * The document workflow page lives at "wiki/workflow"; also used on its own outside the wiki
     * administration folder.
     */
    public static JSPage createDocumentWorkflowPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "wiki/workflow", "/cydevia/ria/images/topicIconsSmall/documentsAndWiki.png",
                Localization.getString("navigation.topic.documentWorkflow"), JSPageWidgetEnum.DocumentWorkflowPage,
                inaccesibleMsg, true);
    }

    /**
     * The license page, always listed, with id "license".
     */
    public static Page createLicenseAdministrationPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "license", "/cydevia/ria/images/topicIcons/license.png", Localization
                .getString("definition.license"), JSPageWidgetEnum.License, inaccesibleMsg, true);
    }

    /**
     * Maps an administration id to a psml page: for pagePath "workitems/queries" and id "queries"
     * the page id is "queries" and the psml path is "/administration/queries.psml".
     */
    private static HTMLPage createFileAdminPage(IPortalSite site, String pagePath, String id, String iconUrl, String label, String inaccesibleMsg, boolean canUse) {
        return createPsmlPage(site, getPortal(), pagePath, iconUrl, label, "/administration/" + id + ".psml", inaccesibleMsg, canUse);
    }

    /**
     * With no type, builds the generic tracker page with id and path "workitems"; with a type
     * whose id is "defect", the id becomes "defect", the path "workitems/defect", and icon and
     * label come from the type. The default query for the scope is put into an ordered parameter
     * map used both in the hash and as page parameters.
     */
    private static JSPage createTrackerPage(PortalSite site, JSEnumOption type, boolean hasPermision) {
        String id = WORKITEMS_TOPIC_ID;
        String path = WORKITEMS_TOPIC_ID;
        String icon = "/cydevia/ria/images/topicIcons/workItems.png";
        String name = Localization.getString("definition.workItems");
        if (type != null) {
            id = type.id;
            path += "/" + id;
            icon = type.iconURL;
            name = type.getLabel();
        }
        Map params = new LinkedHashMap();
        // The default query is computed again for every tracker page, including each type page, so
        // saved queries are reloaded once per type.
        params.put("query", getDefaultQuery(site.getContext().getScope()));

        JSPage page = new JSPage(id, icon, name, getPortal().createUrlHash(site.getContext(),
                path, params), null, params, null, getInaccesibleMsg(hasPermision, true), true, false,
                JSPageWidgetEnum.Tracker, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Starts from the configured default query and replaces it with the first saved query that is
     * flagged default and whose name equals the scope's string form. If no saved query matches, or
     * the list is empty, the configured default is returned, which may be null.
     */
    @Nullable
    private static String getDefaultQuery(@NotNull IScope scope) {
        String query = Configuration.getInstance().ui().defaultQuery();

        List<JSSavedQuery> savedQueries = SavedQueriesDataProvider.loadSavedQueries(null);
        for (JSSavedQuery savedQuery : savedQueries) {
            if (!savedQuery.isDefault) {
                continue;
            }
            String queryName = savedQuery.name;
            if (StringUtils.areEqual(queryName, scope.toString())) {
                query = savedQuery.query;
                break;
            }
        }

        return query;
    }

    @Nullable
    public static String getDefaultQueryWithModuleCheck(@NotNull IScope scope) {
        if (getPortal().isModuleScope(scope)) {
            return null;
        }
        return getDefaultQuery(scope);
    }

    /**
     * Module pages use the module id as both page id and label, the path "modules/<id>", and the
     * Tracker widget.
     */
    public static JSPage createModulePage(PortalSite site, boolean hasPermision, String id) {
        String path = "modules/" + id;
        String icon = "/cydevia/ria/images/topicIcons/modules.png";

        JSPage page = new JSPage(id, icon, id, getPortal().createUrlHash(site.getContext(), path, null), null, null, null, getInaccesibleMsg(hasPermision, true),
                true, false, JSPageWidgetEnum.Tracker, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Live document pages take path and icon from the caller and use the id as the label; they
     * also use the Tracker widget.
     */
    public static JSPage createLiveDocPage(PortalSite site, boolean hasPermision, String id, String path, String icon) {
        JSPage page = new JSPage(id, icon, id, getPortal().createUrlHash(site.getContext(), path, null), null, null, null, getInaccesibleMsg(hasPermision, true),
                true, false, JSPageWidgetEnum.Tracker, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Builds an HTML page whose URL is a psml path derived from scope and role; the page id is the
     * last segment of pagePath.
     */
    private static HTMLPage createPsmlPage(IPortalSite site, Portal portal, String pagePath, String icon, String name, String psmlPage, String inaccesibleMsg, boolean visibleInTopics) {
        PortalSiteContext context = site.getContext();
        HTMLPage page = new HTMLPage(getPageIdFromPath(pagePath), icon, name, portal.createUrlHash(context, pagePath, null), null, null, null, inaccesibleMsg, visibleInTopics, false,
                createPsmlUrl(context.getScope(), context.getRole(), psmlPage), false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Permission is checked before license: (false, false) and (false, true) give the security
     * message, (true, false) gives the license message, and (true, true) gives null. The inline
     * checks in the wiki-based factories use the opposite precedence, where the license message
     * overwrites.
     */
    private static String getInaccesibleMsg(boolean hasPermision, boolean hasLicense) {
        String inaccesibleMsg = null;
        if (!hasPermision) {
            inaccesibleMsg = Localization.getString("security.cannotShowPage");
        } else if (!hasLicense) {
            inaccesibleMsg = Localization.getString("license.featureNotAvailable");
        }
        return inaccesibleMsg;
    }

    /**
     * Returns the text after the last '/', or the whole path when there is none: "workitems/form"
     * gives "form" and "license" gives "license". A trailing slash would give an empty id.
     */
    private static String getPageIdFromPath(String path) {
        int index = path.lastIndexOf('/');
        String id = path;
        if (index >= 0) {
            id = path.substring(index + 1);
        }
        return id;
    }

    /**
     * Concatenates "portal", a scope fragment, an optional role fragment and the psml path. For
     * project "P", role "admin" and "/administration/queries.psml", the result is
     * "portal/project/P/role/admin/administration/queries.psml". The group path is inserted
     * without slash removal, unlike getWikiPagePath.
     */
    private static String createPsmlUrl(IScope scope, String role, String psmlPage) {
        String roleFragment = "";
        if (role != null) {
            roleFragment = "/role/" + role;
        }

        String scopeStr = "";
        if (scope.getProjectId() != null) {
            scopeStr = "/project/" + scope.getProjectId();
        } else if ((scope.getProjectGroupPath() != null) && (scope.getProjectGroupPath().length() > 0)) {
            scopeStr = "/group/" + scope.getProjectGroupPath();
        }
        String url;
        // Every call in this class arrives through createFileAdminPage, which always passes a
        // leading slash, so this first branch is the one taken here.
        if (psmlPage.startsWith("/")) {
            url = "portal" + scopeStr + roleFragment + psmlPage;
        } else if (scope.getProjectGroupPath() != null) {
            url = "portal" + scopeStr + roleFragment + "/projects/projectgroup/" + psmlPage;
        } else {
            url = "portal" + scopeStr + roleFragment + "/projects/project/" + psmlPage;
        }

        return url;
    }

    /**
     * The common factory for widget pages: the id is the last path segment, the hash uses the full
     * path, and no parameters are passed.
     */
    private static JSPage createJSPage(IPortalSite site, String path, String icon, String name, JSPageWidgetEnum widgetEnum, String inaccesibleMsg, boolean visibleInTopics) {
        JSPage page = new JSPage(getPageIdFromPath(path), icon, name, getPortal().createUrlHash(site
                .getContext(), path, null), null, null, null, inaccesibleMsg, visibleInTopics, false, widgetEnum, false);
        page.setPortalSite(site);
        return page;
    }

    /**
     * Casts the shared portal to the Portal implementation so that createUrlHash is available.
     */
    private static Portal getPortal() {
        return (Portal) PortalService.getPortal();
    }

    /**
     * Wraps a wiki page with the "?service=Modules" query in a folder whose default page it is.
     * The project id is placed into the path as it is, and the wiki license message overrides the
     * permission message. An empty ordered parameter map goes into both the hash and the page.
     */
    public static IFolder createModulesTopic(PortalSite site, boolean hasPermission) {
        final IScope scope = site.getContext().getScope();

        final String wikipage = "/cydevia/wiki/bin/view/project/" + scope.getProjectId() + "/?service=Modules";

        String inaccessibleMsg = null;
        if (!hasPermission) {
            inaccessibleMsg = Localization.getString("security.cannotShowPage");
        }
        if (!trackerService.getTrackerPolicy().canUseWiki()) {
            inaccessibleMsg = Localization.getString("license.needWikiFeature");
        }

        Map<String, String> params = new LinkedHashMap<>();
        String pageId = MODULES_TOPIC_ID;
        String pageName = Localization.getString("navigation.topic.modules");
        HTMLPage page = new HTMLPage(pageId, "/cydevia/ria/images/topicIcons/modules.png", pageName,
                null, getPortal().createUrlHash(site.getContext(), pageId, params), null, params, null, inaccessibleMsg, true, false, wikipage, true);
        page.setPortalSite(site);

        Folder folder = new Folder(inaccessibleMsg, true, page);
        page.setParent(folder);
        folder.setDefaultPage(page);
        return folder;
    }

    /**
     * The folder message reflects permission only, while the page message, produced by
     * createLiveDocOverviewPage, also reflects the live docs license.
     */
    public static IFolder createDocumentsTopic(PortalSite site, boolean hasPermission) {
        String inaccessibleMsg = null;
        if (!hasPermission) {
            inaccessibleMsg = Localization.getString("security.cannotShowPage");
        }

        String pageName = Localization.getString("navigation.liveDocs");
        JSPage page = TopicDataProvider
                .createLiveDocOverviewPage(site, "documents", pageName, hasPermission);
        Folder folder = new Folder(inaccessibleMsg, true, page);
        page.setParent(folder);
        folder.setDefaultPage(page);
        return folder;
    }

    public static JSPage createRepositoriesAdministrationPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "repositories", "/cydevia/ria/images/topicIcons/repository.png",
                Localization.getString("navigation.topic.repositories"), JSPageWidgetEnum.RepositoriesPage, inaccesibleMsg, true);
    }

    @NotNull
    public static Folder createRepositoriesAdministrationFolder(@NotNull PortalSite site, @Nullable String inaccesibleMsg) {
        // The repositories page becomes the folder's default page, and the traceability page is
        // its only child.
        final JSPage repoPage = createRepositoriesAdministrationPage(site, inaccesibleMsg);
        final Page traceabilityRepoPage = createJSPage(site, "repositories/resource_traceability",
                "/cydevia/ria/images/topicIcons/repository.png",
                Localization.getString("navigation.topic.administration.resourceTraceability"),
                JSPageWidgetEnum.ResourceTraceabilityAdministration, inaccesibleMsg, true);

        Folder repoAdministration = new Folder("repositories", "/cydevia/ria/images/topicIcons/repository.png",
                Localization.getString("navigation.topic.repositories"), null, inaccesibleMsg, true, repoPage);
        repoAdministration.setPortalSite(site);

        ArrayList<INode> repoChildren = new ArrayList<>();
        repoChildren.add(traceabilityRepoPage);
        repoAdministration.setChildren(repoChildren);

        return repoAdministration;
    }

    /**
     * The singular repository page is hidden and reached only through its hash "repository".
     */
    public static INode createRepositoryAdministrationPage(PortalSite site, String inaccesibleMsg) {
        return createJSPage(site, "repository", "/cydevia/ria/images/topicIcons/repository.png",
                Localization.getString("navigation.topic.repositories"), JSPageWidgetEnum.RepositoryPage, inaccesibleMsg, false);
    }

    public static JSPage createTestRunsPage(PortalSite site, boolean hasPermision) {
        String path = TEST_RUNS;
        String icon = "/cydevia/ria/images/topicIcons/testruns.png";
        String name = Localization.getString("navigation.topic.testRuns");
        // The test management license, read from a fresh accessor, decides both visibility and
        // message.
        boolean canUse = new TestManagementServiceAccessor().getTestingService().getPolicy().canUseTestManagement();
        return createJSPage(site, path, icon, name, JSPageWidgetEnum.TestRuns, getInaccesibleMsg(hasPermision, canUse), canUse);
    }

    public static Page createDefaultProjectFavoritesShortcutsAdministrationPage(PortalSite site, String inaccesibleMsg) {
        // Inside a project the label names the project-level defaults; outside a project a
        // separate global label key is used.
        final String label = (site.getContext().getScope().getProjectId() != null)
                ? Localization.getString("administration.portal.defaultProjectFavoritesShortcuts")
                : Localization.getString("administration.portal.defaultProjectFavoritesShortcutsGlobal");
        return createJSPage(site, "portal/defaultProjectFavoritesShortcuts", "/cydevia/ria/images/topicIconsSmall/portal.png",
                label, JSPageWidgetEnum.DefaultProjectFavoritesShortcuts, inaccesibleMsg, true);
    }

    public static Page createDefaultGroupFavoritesShortcutsAdministrationPage(PortalSite site, String inaccesibleMsg) {
        // Offered only outside a project, by createPortalAdministrationFolder.
        return createJSPage(site, "portal/defaultGroupFavoritesShortcuts",
                "/cydevia/ria/images/topicIconsSmall/portal.png",
                Localization.getString("administration.portal.defaultGroupFavoritesShortcuts"),
                        JSPageWidgetEnum.DefaultGroupFavoritesShortcuts, inaccesibleMsg, true);
    }

    @NotNull
    public static JSPage createDoorsConnectorAdministrationPage(@NotNull IPortalSite site, @Nullable String inaccesibleMsg) {
        final JSPage doorsConnectorPage = createJSPage(site, "connectors/doorsconnector",
                "/cydevia/icons/default/topicIconsSmall/Arrows_02-redo.png",
                Localization.getString("navigation.topic.administration.doorsconnector"),
                JSPageWidgetEnum.DoorsConnector, inaccesibleMsg, true);
        doorsConnectorPage.setPortalSite(site);
        return doorsConnectorPage;
    }

    @NotNull
    private static HTMLPage createConnectorsAdministrationSubPage(@NotNull IPortalSite site, @Nullable String inaccesibleMsg) {
        final String path = "connectors/jira_hp";
        final HTMLPage htmlPage = new HTMLPage(getPageIdFromPath(path),
                "/cydevia/icons/default/topicIconsSmall/Arrows_02-redo.png",
                Localization.getString("navigation.topic.administration.jiraHpConnectors"),
                getPortal().createUrlHash(site.getContext(), path, null), null, null, null, inaccesibleMsg, true,
                false, String.format("/cydevia/synchronizer/#/projects/%s", site.getContext().getScope().getProjectId()), true);
        htmlPage.setPortalSite(site);
        return htmlPage;
    }

    @NotNull
    public static HTMLPage createConnectorsAdministrationPage(@NotNull IPortalSite site, @Nullable String inaccesibleMsg) {
        final String path = "connectors";
        final HTMLPage htmlPage = new HTMLPage(getPageIdFromPath(path),
                "/cydevia/icons/default/topicIcons/Arrows_02-redo.png",
                Localization.getString("navigation.topic.administration.connectors"),
                getPortal().createUrlHash(site.getContext(), path, null), null, null, null, inaccesibleMsg, true,
                false, String.format("/cydevia/synchronizer/#/projects/%s", site.getContext().getScope().getProjectId()), true);
        htmlPage.setPortalSite(site);
        return htmlPage;
    }

    @NotNull
    public static Folder createConnectorsAdministrationFolder(@NotNull IPortalSite site, @Nullable String inaccesibleMsg) {
        final HTMLPage connectorsPage = createConnectorsAdministrationSubPage(site, inaccesibleMsg);

        final Folder connectors = new Folder("connectors",
                "/cydevia/icons/default/topicIcons/Arrows_02-redo.png",
                Localization.getString("navigation.topic.administration.connectors"),
                null, null, true, connectorsPage);
        connectors.setPortalSite(site);
        connectors.setChildren(new ArrayList<>(Arrays.asList(new Page[] {
                connectorsPage,
                createDoorsConnectorAdministrationPage(site, inaccesibleMsg)
        })));
        return connectors;
    }

    @NotNull
    public static HTMLPage createGlobalConnectorsAdministrationPage(@NotNull IPortalSite site, @Nullable String inaccesibleMsg, boolean showDoors) {
        final String path = showDoors ? "jira_hp_connectors" : "connectors";
        final HTMLPage htmlPage = new HTMLPage(getPageIdFromPath(path),
                "/cydevia/icons/default/topicIcons/Arrows_02-redo.png",
                showDoors ? Localization.getString("navigation.topic.administration.jiraHpConnectorsGlobal")
                        : Localization.getString("navigation.topic.administration.connectors"),
                getPortal().createUrlHash(site.getContext(), path, null), null, null, null, inaccesibleMsg, true,
                false, "/cydevia/synchronizer/#/global", true);
        htmlPage.setPortalSite(site);

        return htmlPage;
    }

    @NotNull
    public static Folder createOSLCAdministrationFolder(@NotNull IPortalSite site, @Nullable String inaccesibleMsg, boolean isProject) {
        final JSPage mappingPage = createJSPage(site, "oslc/mapping", "/cydevia/icons/default/topicIconsSmall/globe.png",
                Localization.getString("navigation.topic.administration.oslc.mapping"),
                JSPageWidgetEnum.OslcMappingAdministration, inaccesibleMsg, true);

        final Folder oslc = new Folder("oslc", "/cydevia/icons/default/topicIcons/globe.png",
                Localization.getString("navigation.topic.administration.oslc"), null, inaccesibleMsg, true, null);
        oslc.setPortalSite(site);

        final ArrayList<INode> oslcChildren = new ArrayList<>();
        if (isProject) {
            JSPage oslcAssociationsPage = createJSPage(site, WORKITEMS_TOPIC_ID + '/' + "oslc_serviceproviders",
                    "/cydevia/icons/default/topicIconsSmall/globe.png", Localization.getString("administration.workItems.oslcServiceProviders"),
                    JSPageWidgetEnum.OslcServiceProvidersAdministration, inaccesibleMsg, true);
            oslcChildren.add(oslcAssociationsPage);
        } else {
            JSPage friendsPage = createJSPage(site, "oslc/friends",
                    "/cydevia/icons/default/topicIconsSmall/globe.png",
                    Localization.getString("navigation.topic.administration.oslc.friends"),
                    JSPageWidgetEnum.OslcFriendsAdministration, inaccesibleMsg, true);

            JSPage semanticsPage = createJSPage(site, "oslc/semantics",
                    "/cydevia/icons/default/topicIconsSmall/globe.png",
                    Localization.getString("navigation.topic.administration.oslc.semantics"),
                    JSPageWidgetEnum.OslcSemanticsAdministration, inaccesibleMsg, true);

            oslcChildren.add(friendsPage);
            oslcChildren.add(semanticsPage);
        }
        oslcChildren.add(mappingPage);

        oslc.setChildren(oslcChildren);

        return oslc;
    }
}
