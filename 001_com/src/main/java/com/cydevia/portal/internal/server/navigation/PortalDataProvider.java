/*
 * Builds the navigation model that the portal client shows, and answers its full-text search.
 * requestPortalSite normalizes an incoming PortalSiteContext by checking the scope, applying a
 * stored shortcut, settling the perspective and the role (hat). It then builds a projects or
 * administration tree of folders and pages, and may return a nested site rooted at the wiki page,
 * rich page, LiveDoc or old-style module that the page path names. getContainerChildren lists
 * module or document nodes for one folder on demand. doSearch fills a SearchData through up to
 * seven search passes, chosen by its "more" flags. All shared state is static: two platform
 * services looked up when the class loads, and a date comparator.
 */
package com.cydevia.portal.internal.server.navigation;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.web.server.HatService;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IRichPageSelector;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.WikiPageManager;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWikiPageAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.PDIConfigResolver;
import com.cydevia.alm.tracker.web.internal.server.TopicLayoutConfig;
import com.cydevia.alm.tracker.web.internal.server.TopicLayoutDataHandler;
import com.cydevia.alm.tracker.web.internal.server.TopicPredefinedPage;
import com.cydevia.alm.tracker.web.internal.shared.IJSAttachmentContainer;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.internal.shared.JSRichPage;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItemAttachmentContainer;
import com.cydevia.alm.tracker.web.server.transformer.AttachmentTransformer;
import com.cydevia.alm.tracker.web.server.transformer.PlanTransformer;
import com.cydevia.alm.tracker.web.server.transformer.RichPageTransformer;
import com.cydevia.alm.tracker.web.server.transformer.TestRunTransformer;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.server.wiki.util.DateTimeUtils;
import com.cydevia.alm.ui.shared.SearchData;
import com.cydevia.alm.ui.shared.portal.ContextDataWrapper;
import com.cydevia.alm.ui.shared.wiki.JSWikiIndexDataNodeAttachmentContainer;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.Folder;
import com.cydevia.portal.internal.shared.navigation.HTMLPage;
import com.cydevia.portal.internal.shared.navigation.JSPage;
import com.cydevia.portal.internal.shared.navigation.Node;
import com.cydevia.portal.internal.shared.navigation.Page;
import com.cydevia.portal.internal.shared.navigation.Portal;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.js.internal.navigation.WikiTree;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.transformer.UserTransformer;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A static-only helper. Each public entry point takes everything it needs as arguments and either
 * returns a new object or fills the SearchData it is given.
 */
public class PortalDataProvider {

	/**
	 * Space id that marks the repository root in search input. searchDocuments returns early for
	 * it, searchWiki swaps it for the "repo_root_as_project_name" project marker, and doSearch
	 * skips the space-title lookup for it.
	 */
	private static final String REPO_ROOT = "repo_root";
	/**
	 * When no project is given, a page in this space counts as existing without any repository
	 * lookup (see isTemplateWikiPage).
	 */
	public static final String WIKI_DOCUMENTATION_SPACE = "Doc";

	/**
	 * Resolved once during class initialization from the platform service registry. Every tracker,
	 * document, module, folder, search and policy call below goes through it, so the platform must
	 * already be running when this class is first touched.
	 */
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	/**
	 * Drives the administration entry: canRead sets the site's administration flag in
	 * requestPortalSite and, in createAdministrationSite, decides the inaccessible message given
	 * to the admin nodes.
	 */
	private static IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);

	/**
	 * Puts attachment containers in newest-first order by comparing o2 to o1. It is applied only
	 * when search sort is "date", to merge the four attachment kinds, which come from four
	 * separate queries. Both containers must have a non-null updated value.
	 */
	private static Comparator<IJSAttachmentContainer> attachmentDateComparator = new Comparator<IJSAttachmentContainer>() {

		@Override
		public int compare(IJSAttachmentContainer o1, IJSAttachmentContainer o2) {
			return o2.getUpdated().compareTo(o1.getUpdated());
		}
	};

	/**
	 * Main entry point. pagePath picks an optional sub-page (prefixes "wiki/", "modules" or
	 * "documents"), and revision is used for module, rich page and wiki-page lookups. A null
	 * context starts at the root project group in the projects perspective, at the current
	 * baseline revision. Otherwise the scope is validated, a shortcut is applied and a missing
	 * perspective becomes "projects".
	 */
	public static PortalSite requestPortalSite(PortalSiteContext context, String pagePath, String revision) {
		JSShortcutData shortcutData = null;
		// Holds the DS path as the client sent it, read before checkScope. checkScope turns a
		// project scope that carries a DS path into a plain project scope, so this saved value is
		// the only record used later to build the LiveDoc or module sub-site.
		String dsPath = null;
		if (context == null) {
			context = new PortalSiteContext(false, null, "projects", null, new ProjectGroupScope(""), trackerService.getDataService().getCurrentBaselineRevision());
		} else {
			if (context.getScope() != null) {
				dsPath = context.getScope().getDSPath();
			}
			context = checkScope(context);
			if (context.getShortcutId() != null) {
				shortcutData = getShortcutData(context);
				if (shortcutData != null) {
					if (shortcutData.scope != null) {
						context = context.getContextForScope(shortcutData.scope);
						context = checkScope(context);
					}
					// A shortcut's page path replaces the requested one, so the shortcut's target
					// page is what opens.
					if (shortcutData.pagePath != null) {
						pagePath = shortcutData.pagePath;
					}
				}
			}
			if (context.getPerspective() == null) {
				context = context.getContextForPerspective("projects");
			}
		}

		// Both branches pass through getContextForPerspective here, after any shortcut
		// substitution, even when the perspective does not change.
		context = context.getContextForPerspective(context.getPerspective());
		ProjectTreeProvider.visited(context.getScope());

		//HATs
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
		ArrayList<JSHat> availableHats = HatService.getHatsAvailableToCurrentUser(contextId);
		boolean currentHatFound = false;
		String currentHat = context.getRole();
		// Looks for the context's current role among the hats the user may wear. Two null ids
		// match, so a context with no role is kept when a hat with a null id is offered. Example:
		// role "reviewer" with hats [null, "dev"] matches nothing, and the default hat is used.
		for (JSHat element : availableHats) {
			String id = element.getId();
			if ((id == null && currentHat == null) || (id != null && id.equals(currentHat))) {
				currentHatFound = true;
				break;
			}
		}
		// A role that is missing from the available hats is replaced by the user's default hat,
		// while the PDI-filtering checkbox state is kept.
		if (!currentHatFound) {
			String defaultHat = HatService.getDefaultHatForCurrentUser(contextId);
			context = context.getContextForPDIFiltering(defaultHat, context.isPDIFilteringChecked());
		}
		
		// The site is built only after the role is settled, because getRootConfigElements resolves
		// the topic layout for that role.
		PortalSite site = createSite(context);
		site.setShortcutData(shortcutData);
		// Has to run after setShortcutData, since it reads the shortcut back from the site and may
		// replace the shortcut's page.
		processSiteShortcutData(site);
		site.setFavoritesShortcuts(ShortcutsProvider.getFavoritesShortcuts(context.getScope()));
		site.getContextData().put("availableHats", new ContextDataWrapper(availableHats));
		LinkedHashMap<String, String> repositories = new LinkedHashMap<String, String>();
		// The repository list is fetched here for the context id, but the id-to-name map is filled
		// only after any nested sub-site has been chosen.
		@SuppressWarnings("unchecked")
		List<IExternalRepositoryProvider.IExternalRepository> reps = trackerService.getDataService().getExternalRepositoryProviderRegistry().getRepositories(contextId);
		// The project name is published only when the project id resolves; a group scope, or an
		// unresolvable project, leaves "projectName" out of the context data.
		if (context.getScope().getProjectId() != null) {
			ITrackerProject trackerProject = trackerService.getTrackerProject(context.getScope().getProjectId());
			if (!trackerProject.isUnresolvable()) {
				site.getContextData().put("projectName", new ContextDataWrapper(trackerProject.getName()));
			}
		}
		site.setCanUseAdminstration(administrationPolicy.canRead(contextId));
		// May return a different, nested PortalSite for the requested wiki page, rich page, module
		// or LiveDoc. The shortcut data, the repository map and the default query are therefore
		// applied after this call, so they land on whichever site is returned.
		site = createSubPageForModuleOrLiveDoc(site, pagePath, dsPath, revision);
		site.setShortcutData(shortcutData);
		// Maps each external repository's registry-unique id to its configured name. The
		// LinkedHashMap keeps the order the registry returned.
		for (Object element : reps) {
			IExternalRepositoryProvider.IExternalRepository iExternalRepository = (IExternalRepositoryProvider.IExternalRepository) element;
			String uniqueId = trackerService.getDataService().getExternalRepositoryProviderRegistry().getRepositoryUniqueId(iExternalRepository);
			repositories.put(uniqueId, iExternalRepository.getConfiguration().getName());
		}
		site.getContextData().put("repositories", new ContextDataWrapper(repositories));

		// Runs on the context of the site being returned, which may be the nested sub-site rather
		// than the one built by createSite.
		site.getContext().initDefaultQuery();

		return site;
	}

	/**
	 * True only when a module exists at the location and is not an old-style module. For an
	 * old-style module the caller falls back to wiki-page or rich-page handling. module must be
	 * non-null because its style is read.
	 */
	private static boolean newModuleExists(String projectId, ILocation location, IModule module) {
		ITrackerProject project = trackerService.getTrackerProject(projectId);
		IModuleManager manager = trackerService.getModuleManager();
		if (manager.existModule(project, location) && !module.isOldStyleModule()) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the rich page manager whether a page with this space and name exists at the given
	 * revision. projectId and revision are passed to the selector unchanged, even when null.
	 */
	private static boolean richPageExists(@Nullable String projectId, @Nullable String spaceId, @NotNull String pageName,
			@Nullable String revision) {
		Boolean exists = trackerService.getRichPageManager().exists().project(projectId)
				.revision(revision).spaceAndName(spaceId, pageName);
		return exists;
	}

	/**
	 * Same existence check, but addressed by a page path instead of a space and name pair.
	 */
	public static boolean richPageExists(@Nullable String projectId, @NotNull String pagePath, @Nullable String revision) {
		return trackerService.getRichPageManager().exists().project(projectId).revision(revision).path(pagePath);
	}

	/**
	 * A documentation-space page with no project short-circuits to true, and the wiki repository
	 * is not queried. Any other combination asks the wiki page manager.
	 */
	private static boolean wikiPageExists(@Nullable String projectId, @Nullable String spaceId, @NotNull String pageId) {
		return isTemplateWikiPage(projectId, spaceId) || wikiPageExistsInRepository(projectId, spaceId, pageId);
	}

	private static boolean isTemplateWikiPage(@Nullable String projectId, @Nullable String spaceId) {
		return projectId == null && WIKI_DOCUMENTATION_SPACE.equals(spaceId);
	}

	/**
	 * A new WikiPageManager is created on each call. Unlike richPageExists, project() is not
	 * called at all when projectId is null.
	 */
	private static boolean wikiPageExistsInRepository(@Nullable String projectId, @Nullable String spaceId, @NotNull String pageId) {
		WikiPageManager wikiPageManager = WikiPageManager.create(trackerService);
		IRichPageSelector<Boolean> selector = wikiPageManager.exists();
		if (projectId != null) {
			selector = selector.project(projectId);
		}

		return selector.spaceAndName(spaceId, pageId);
	}

	/**
	 * The order of the tests decides the route. A "wiki/" page path wins even when a DS path is
	 * also present. Next come module paths, found by the page-path prefix or by the portal's
	 * modules test on the DS path. Any remaining DS path, or a "documents" page path, goes to
	 * LiveDocs. Example: "wiki/Design/Spec" takes the new-module branch unless it is a wiki index
	 * path. When nothing matches, the site is returned unchanged.
	 */
	private static PortalSite createSubPageForModuleOrLiveDoc(PortalSite site, String pagePath, String dsPath, String revision) {
		if (pagePath != null && pagePath.startsWith("wiki/")) {
			if (WikiNavigationHelper.isWikiIndexPagePath(pagePath)) {
				return createSubPageForNewWikiIndex(site, pagePath);
			}
			return createSubPageForNewModule(site, pagePath, revision);
		} else if ((pagePath != null && pagePath.startsWith("modules")) || PortalService.getPortal().isModulesPath(dsPath)) {
			return createSubPageForOldModule(site, pagePath, dsPath);
		} else if (dsPath != null || (pagePath != null && pagePath.startsWith("documents"))) {
			return createSubPageForLiveDoc(site, pagePath, dsPath);
		}
		return site;
	}

	/**
	 * Needs wiki permission and a "wiki" page in the current site; otherwise the site comes back
	 * unchanged. The index page becomes the default page of this same site's root folder, so no
	 * nested site is returned.
	 */
	private static PortalSite createSubPageForNewWikiIndex(PortalSite site, String pagePath) {
		if (!trackerService.getTrackerPolicy().canUseWiki()) {
			return site;
		}
		IPage page = site.getPage("wiki", null, null, true);
		if (page == null) {
			return site;
		}
		String spaceId = WikiNavigationHelper.getSpaceIdFromPagePath(pagePath);
		Folder parentFolder = createModuleOrIndexParentFolder(spaceId);
		// The parent folder takes its title from the folder manager entry for this space in the
		// scope's project.
		parentFolder.setTitle(trackerService.getFolderManager().getFolder(site.getContext().getScope().getProjectId(), spaceId).getTitle());

		IPage indexPage = WikiNavigationHelper.createIndexPage(spaceId, parentFolder, site);

		Folder rootFolder = (Folder) site.getRootFolder();
		rootFolder.setDefaultPage(indexPage);
		return site;
	}

	/**
	 * Needs document-read permission and a "wiki" page in the site. It strips "wiki/" and any
	 * further leading slashes, so "wiki//" leaves an empty remainder and the site is returned
	 * unchanged.
	 */
	private static PortalSite createSubPageForNewModule(PortalSite site, String pagePath, String revision) {
		if (!trackerService.getTrackerPolicy().canReadDocuments()) {
			return site;
		}
		IPage page = site.getPage("wiki", null, null, true);
		if (page == null) {
			return site;
		}
		String subPath = pagePath.substring("wiki/".length());
		while (subPath.startsWith("/")) {
			subPath = subPath.substring(1);
		}
		if (subPath.length() == 0) {
			return site;
		}

		return createSubPageForNewModule2(site, subPath, revision);
	}

	/**
	 * Splits the sub path at its first slash into a space and a page id, dropping the slashes that
	 * follow it. Examples: "Design/Spec" gives space "Design" and id "Spec"; "Design//Spec" gives
	 * the same; "Spec" gives space null and id "Spec"; "A/B/C" gives space "A" and id "B/C".
	 */
	private static PortalSite createSubPageForNewModule2(PortalSite site, String subPath, String revision) {
		String spaceId = null;
		String moduleId = subPath;
		int index = subPath.indexOf('/');
		if (index > 0) {
			spaceId = subPath.substring(0, index);
			moduleId = subPath.substring(index);
			while (moduleId.startsWith("/")) {
				moduleId = moduleId.substring(1);
			}
		}

		String projectId = site.getContext().getScope().getProjectId();
		// With no project scope, no new-style module is looked up, so only a wiki page or a rich
		// page can be shown.
		if (null == projectId) {
			if (wikiPageExists(projectId, spaceId, moduleId)) {
				return createSubPageForWiki(site, spaceId, moduleId, projectId);
			}
			return createSubPageForRichPage(site, spaceId, moduleId, revision);
		}

		// The module and its location are resolved from a DS path built from the space and id. The
		// revision is attached to the location only when it is not blank, so an empty revision
		// checks the current data.
		String dsPath = WikiNavigationHelper.getNewModuleDsPath(spaceId, moduleId);
		IModule module = ModulesDataProvider.getModule(new DSPathScope(projectId, dsPath, false, false), revision);
		ILocation location = ModulesDataProvider.getRelativeModuleLocationFromDsPath(dsPath);
		if (!StringUtils.isEmptyTrimmed(revision)) {
			location = location.setRevision(revision);
		}
		// A missing or old-style module falls back first to an existing wiki page and otherwise to
		// a rich page, even if that rich page does not exist.
		if (!newModuleExists(projectId, location, module)) {
			if (wikiPageExists(projectId, spaceId, moduleId)) {
				return createSubPageForWiki(site, spaceId, moduleId, projectId);
			}
			return createSubPageForRichPage(site, spaceId, moduleId, revision);
		}

		// The parent folder's title is read from the folder manager using the id of the folder
		// just created, which for the default space is the generic wiki folder.
		Folder parentFolder = createModuleOrIndexParentFolder(spaceId);
		parentFolder.setTitle(trackerService.getFolderManager().getFolder(projectId, parentFolder.getID()).getTitle());

		IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
		// The module page is created whether or not the user may read the module; the persistence
		// policy's answer is passed along as a flag.
		IPage modulePage = WikiTreeProvider.createPageForNewModule(spaceId, moduleId, module.getTitle(), null, site, parentFolder,
				persistencePolicy.canReadInstance(module));

		// The page carries its own nested PortalSite. That site's root default page is set to the
		// page so it opens directly, and it is that nested site, not the original, that is
		// returned.
		PortalSite moduleSite = (PortalSite) modulePage.getPortalSite();
		Folder rootFolder = (Folder) moduleSite.getRootFolder();
		rootFolder.setDefaultPage(modulePage);

		return moduleSite;
	}

	/**
	 * Uses the first "wiki" node among the root's direct children as the parent; if there is none,
	 * null is passed on. A null space becomes "_default". The title and the space title both come
	 * from the map returned by wikiServiceAccessor.getPage, which is requested once for each.
	 */
	@NotNull
	private static PortalSite createSubPageForWiki(@NotNull PortalSite site, @Nullable String spaceId, @NotNull String moduleId, @Nullable String projectId) {
		HTMLPage wikiPage = null;
		for (INode node : site.getRootFolder().getChildren()) {
			if ("wiki".equals(node.getID())) {
				wikiPage = (HTMLPage) node;
				break;
			}
		}

		if (spaceId == null) {
			spaceId = "_default";
		}
		String title = (String) WikiTreeProvider.wikiServiceAccessor.getPage(projectId, spaceId, moduleId).get("title");
		String spaceTitle = (String) WikiTreeProvider.wikiServiceAccessor.getPage(projectId, spaceId, moduleId).get("spaceTitleOrName");

		IPage page = WikiTreeProvider.createPageForWiki(spaceId, moduleId, title, spaceTitle, wikiPage);

		PortalSite pageSite = (PortalSite) page.getPortalSite();
		Folder rootFolder = (Folder) pageSite.getRootFolder();
		rootFolder.setDefaultPage(page);

		return pageSite;
	}

	/**
	 * The page object is loaded even when it does not exist, so that its read permission can still
	 * be checked. Its title is used only when it exists, otherwise it is empty, and the existence
	 * flag is passed on to WikiTreeProvider.
	 */
	@NotNull
	private static PortalSite createSubPageForRichPage(@NotNull PortalSite site, @Nullable String spaceId, @NotNull String pageName, @Nullable String revision) {
		String projectId = site.getContext().getScope().getProjectId();
		boolean pageExists = richPageExists(projectId, spaceId, pageName, revision);
		IRichPage richPage = trackerService.getRichPageManager().getRichPage().project(projectId).revision(revision).spaceAndName(spaceId, pageName);
		IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
		boolean canRead = persistencePolicy.canReadInstance(richPage);

		Folder parentFolder = createModuleOrIndexParentFolder(spaceId);
		parentFolder.setTitle(trackerService.getFolderManager().getFolder(site.getContext().getScope().getProjectId(), parentFolder.getID()).getTitle());

		String pageTitle = pageExists ? richPage.getTitle() : "";
		IPage richPagePage = WikiTreeProvider.createPageForRichPage(spaceId, pageName, pageTitle, site, parentFolder, canRead, pageExists);

		PortalSite richPageSite = (PortalSite) richPagePage.getPortalSite();
		Folder rootFolder = (Folder) richPageSite.getRootFolder();
		rootFolder.setDefaultPage(richPagePage);

		return richPageSite;
	}

	/**
	 * The default space maps to the generic wiki folder, and any other space to a space folder
	 * named after its id.
	 */
	private static Folder createModuleOrIndexParentFolder(String spaceId) {
		return WikiNavigationHelper.isDefaultSpace(spaceId) ? WikiNavigationHelper.createWikiFolder() : WikiNavigationHelper.createSpaceFolder(null, spaceId);
	}

	private static PortalSite createSubPageForLiveDoc(PortalSite site, String pagePath, String dsPath) {
		// check if we are allowed to use live docs
		if (!trackerService.getTrackerPolicy().canUseLiveDocs()) {
			return site;
		}
		// check if documents page is available
		IPage page = site.getPage("documents", null, null, true);
		if (page == null) {
			return site;
		}
		// The LiveDoc and its folder chain are attached under the parent folder of the "documents"
		// page, so a documents page without a parent stops here.
		Folder folder = (Folder) page.getParent();
		if (folder == null) {
			return site;
		}

		// A page path that starts with "documents" stands in for a missing DS path, as when a link
		// carries only the page path.
		if (dsPath == null && pagePath != null && pagePath.startsWith("documents")) {
			dsPath = pagePath;
		}

		if (dsPath == null) {
			return site;
		}

		// The DS path is appended to the project's location, so it is project-relative, for
		// example "documents/Specs/Req".
		ITrackerProject trackerProject = trackerService.getTrackerProject(site.getContext().getScope().getProjectId());
		ILocation location = trackerProject.getLocation().append(dsPath);
		IDocumentsManager documentsManager = trackerService.getDocumentsManager();

		IDocument document = documentsManager.getDocument(location);
		boolean isFolderSpace = false;
		// An invalid document may still name a folder of documents, which is then shown as a
		// folder site. The top-level "documents" folder itself is rejected, so only its subfolders
		// get their own site.
		if (!document.isValid()) {
			isFolderSpace = documentsManager.existsDocumentFolder(location);
			if (!isFolderSpace || "documents".equals(dsPath)) {
				return site;
			}
		}

		return createSubPageForLiveDoc2(site, folder, dsPath, isFolderSpace, document);
	}

	/**
	 * Builds a nested site for the DS path. The DS path must be longer than "documents" because
	 * one separator character after it is cut off too: "documents".length() + 1 is 10, so
	 * "documents/Specs/Req" becomes "Specs/Req" before removeSlashes and the split on "/".
	 */
	private static PortalSite createSubPageForLiveDoc2(PortalSite site, Folder folder, String dsPath, boolean isFolder, IDocument document) {
		// create site for document
		PortalSite documentSite = site.createSiteForDsPath(dsPath, isFolder);

		// if document is in a subdocumentspace, create folders for subdocument spaces
		String subPath = dsPath.substring("documents".length() + 1);
		subPath = JSSharedUtil.removeSlashes(subPath);
		String[] splited = subPath.split("/");
		List<String> list = new ArrayList<>(Arrays.asList(splited));
		if (list.size() > 0) {
			// For a document, the last path part is the document's own name and is dropped,
			// leaving only the folder chain. When no folders remain, the documents folder's
			// children are cleared, ready to receive the page below.
			if (!isFolder) {
				list.remove(list.size() - 1);
			}
			if (list.size() > 0) {
				// create folder(s)
				folder = createLiveDocSubFolders(list, documentSite, folder);
			} else {
				folder.setChildren(new ArrayList<INode>());
			}
		}
		Folder rootFolder = (Folder) documentSite.getRootFolder();
		// A folder site opens on the deepest folder's overview page. A document site gets a
		// tracker page named after the document, with its format's icon, and that page becomes
		// both the root default page and the only child of the deepest folder.
		if (isFolder) {
			rootFolder.setDefaultPage(folder.getDefaultPage());
		} else {
			String documentName = document.getDocumentName();
			String iconUrl = JSLiveDoc.getIconUrl(document.getDocumentFormat(), true);
			// The URL hash is built from the original site's context plus the DS path, not from
			// the nested document site.
			String urlHash = getPortal().createUrlHash(site.getContext(), dsPath, null);
			JSPage documentPage = new JSPage(documentName, iconUrl, documentName, null, urlHash, subPath, null, null, null, true, true,
					JSPageWidgetEnum.Tracker, false);
			documentPage.setPortalSite(documentSite);

			rootFolder.setDefaultPage(documentPage);
			// add document page to folder
			ArrayList<INode> children = new ArrayList<INode>();
			children.add(documentPage);
			folder.setChildren(children);
			documentPage.setParent(folder);
		}
		return documentSite;
	}

	/**
	 * Needs module permission and a "modules" page with a parent folder. The module id comes from
	 * a "modules"-prefixed DS path, otherwise from the page path, and in that case the DS path is
	 * rebuilt from it. Example: page path "modules/Req" gives id "Req" and DS path "modules/Req".
	 * Page path "modules" alone gives an empty id, and the site is returned unchanged. Only one
	 * leading slash is stripped from the id.
	 */
	private static PortalSite createSubPageForOldModule(PortalSite site, String pagePath, String dsPath) {
		// check if we are allowed to use modules
		if (!trackerService.getTrackerPolicy().canUseModules()) {
			return site;
		}
		// check if modules page is available
		IPage page = site.getPage("modules", null, null, true);
		if (page == null) {
			return site;
		}
		Folder folder = (Folder) page.getParent();
		if (folder == null) {
			return site;
		}

		String moduleId = null;

		if (dsPath != null && dsPath.startsWith("modules")) {
			moduleId = dsPath.substring("modules".length());
		} else if (pagePath != null && pagePath.startsWith("modules")) {
			moduleId = pagePath.substring("modules".length());
			dsPath = new StringBuilder().append("modules").append(moduleId).toString();
		}

		if (moduleId != null && moduleId.startsWith("/")) {
			moduleId = moduleId.substring(1);
		}

		if (moduleId == null || moduleId.length() == 0 || dsPath == null) {
			return site;
		}

		// create site for module
		PortalSite moduleSite = site.createSiteForDsPath(dsPath, false);

		// create module page
		JSPage modulePage = TopicDataProvider.createModulePage(moduleSite, true, moduleId);

		Folder rootFolder = (Folder) moduleSite.getRootFolder();
		rootFolder.setDefaultPage(modulePage);

		// add module page to folder
		ArrayList<INode> children = new ArrayList<INode>();
		children.add(modulePage);
		folder.setChildren(children);

		return moduleSite;
	}

	/**
	 * Takes path parts from the front of the list, which it changes in place, and recurses so that
	 * each new folder nests inside the previous one. It returns the deepest folder. Example: ["A",
	 * "B"] under the documents folder gives documents/A/B and returns B. Each folder gets an
	 * overview page built from its own path and becomes that page's parent.
	 */
	private static Folder createLiveDocSubFolders(List<String> pathParts, PortalSite site, Folder parent) {
		String id = pathParts.remove(0);
		Folder folder = new Folder(id, "/cydevia/ria/images/projectlist/folder_closed.gif", id, null, null, true, null);
		folder.setParent(parent);

		JSPage folderOverviewPage = TopicDataProvider.createLiveDocOverviewPage(site, folder.getPath(), id, true);
		folderOverviewPage.setParent(folder);
		folder.setDefaultPage(folderOverviewPage);

		// The parent's children list is created on first use so the new folder can be appended.
		if (parent.getChildren() == null) {
			parent.setChildren(new ArrayList<INode>());
		}
		parent.getChildren().add(folder);

		if (pathParts.size() > 0) {
			return createLiveDocSubFolders(pathParts, site, folder);
		}
		return folder;
	}

	/**
	 * Normalizes the scope. A null scope becomes the root group. An unresolvable project throws a
	 * user-facing error while a baseline is being viewed, and otherwise falls back to the root
	 * group. A resolvable project that carries a DS path is reduced to a plain project scope.
	 */
	private static PortalSiteContext checkScope(PortalSiteContext context) {
		if (context.getScope() == null) {
			context = context.getContextForScope(new ProjectGroupScope(""));
		} else {
			IScope scope = context.getScope();
			if (scope.getProjectId() != null) {
				IProject project = trackerService.getProjectsService().getProject(scope.getProjectId());
				if (project == null || project.isUnresolvable()) {
					if (trackerService.getDataService().getCurrentBaselineRevision() != null) {
						throw new UserFriendlyRuntimeException(Localization.getString("dialog.openproject.projectDidnotExitsInBaseline"));
					}
					context = context.getContextForScope(new ProjectGroupScope(""));
				} else if (scope.getDSPath() != null) {
					context = context.getContextForScope(new ProjectScope(scope.getProjectId()));
				}
			} else if (scope.getProjectGroupPath() != null && scope.getProjectGroupPath().length() > 0) {
				// check if project group with such path exists
				final ILocation loc = Location.getLocationWithRepository("default", "/" + scope.getProjectGroupPath());
				IProjectGroup projectGroup = trackerService.getDataService().doOutsideBaseline(new RunnableWEx<IProjectGroup>() {
					@Override
					public IProjectGroup runWEx() throws Exception {
						return trackerService.getProjectsService().getProjectGroupOwningLocation(loc);
					}
				});
				if (projectGroup == null || projectGroup.isUnresolvable() || !projectGroup.getLocation().equals(loc)) {
					context = context.getContextForScope(new ProjectGroupScope(""));
				}
			}
		}
		return context;
	}

	private static JSShortcutData getShortcutData(PortalSiteContext context) {
		return ShortcutsProvider.getShortcutData(context.getShortcutId(), context.getScope());
	}

	/**
	 * For a shortcut whose page path is "wiki" and whose sub path WikiTree counts as a home page,
	 * the shortcut's page is replaced with a rich "Home" page in that space, provided the project
	 * has a rich overview page there. The space is everything before the last slash, so
	 * "Design/Home" gives "Design", and a sub path with no slash is left alone.
	 */
	private static void processSiteShortcutData(@NotNull PortalSite site) {
		JSShortcutData shortcut = site.getShortcutData();
		if (shortcut != null && shortcut.subPath != null) {
			String subPath = shortcut.subPath;
			String spaceId;
			int separatorIndex = subPath.lastIndexOf('/');
			spaceId = separatorIndex == -1 ? null : subPath.substring(0, separatorIndex);
			if (spaceId != null && "wiki".equals(shortcut.pagePath) && WikiTree.isHomePage(subPath)
					&& TopicDataProvider.existsRichPageOverviewPage(site.getContext().getScope().getProjectId(), spaceId)) {
				//  replace broken wiki page with rich page Home
				shortcut.page = WikiTreeProvider.createPageForRichPage(spaceId, "Home", TopicDataProvider.getHomeTopicLabel(), site, createModuleOrIndexParentFolder(spaceId), true);
			}
		}
	}

	/**
	 * Only two perspective ids are known, and any other throws. requestPortalSite always sets a
	 * perspective, defaulting to "projects", before calling this.
	 */
	private static PortalSite createSite(PortalSiteContext context) {
		if ("administration".equals(context.getPerspective())) {
			return createAdministrationSite(context);
		} else if ("projects".equals(context.getPerspective())) {
			return createProjectsSite(context);
		} else {
			throw new RuntimeException("Unknown perspective ID: " + context.getPerspective());
		}
	}

	/**
	 * Read permission is checked on the project only in a project scope; a group scope counts as
	 * readable. The visible topics come from createTopicsTree. The default page is the first page
	 * found depth-first, with a full-screen overview page as fallback. Hidden pages are appended
	 * after the default is chosen, so none of them can become the default.
	 */
	private static PortalSite createProjectsSite(PortalSiteContext context) {
		PortalSite site = new PortalSite(context);

		// determine permissions
		boolean isProject = context.getScope().getProjectId() != null;
		boolean hasPermision = true;
		if (isProject) {
			IProject project = trackerService.getProjectsService().getProject(context.getScope().getProjectId());
			hasPermision = trackerService.getDataService().getPersistencePolicy().canReadInstance(project);
		}
		site.setFavoritesShortcuts(ShortcutsProvider.getFavoritesShortcuts(context.getScope()));

		// The root folder has no id or label and is bound to the site so that nodes can reach it.
		Folder root = new Folder(null, null, null, null, null, true, null);
		root.setPortalSite(site);

		// fill in topics from layout or defaults:
		createTopicsTree(root, site, context, isProject, hasPermision);

		root.setDefaultPage(findFirstPage(root.getChildren()));

		// if there aren't any topics in the tree, we should display overview page as full-screen
		if (root.getDefaultPage() == null) {
			root.setDefaultPage(TopicDataProvider.createOverviewPage(site, hasPermision, false));
		}

		// These hidden pages are addressed only through their URL hashes. They are appended to the
		// same list that createTopicsTree set on the root.
		List<INode> children = root.getChildren();
		children.add(getWorkItemPage(site, hasPermision));
		children.add(getBuildPage(site, hasPermision));
		children.add(TopicDataProvider.createHiddenReportPage(site));
		children.add(getTestRunPage(site, hasPermision));
		children.add(getPlanPage(site, hasPermision));
		children.add(getWorkItemPickerPage(site, hasPermision));
		addCommonHiddenPages(children, site);

		Boolean.getBoolean("debug");
		site.setRootFolder(root);
		return site;
	}

	/**
	 * The user and calendar pages are added only when no baseline is being viewed. The search page
	 * is always added, and the custom search page only when at least one custom search is
	 * configured. Used by both perspectives.
	 */
	private static void addCommonHiddenPages(List children, IPortalSite site) {
		if (trackerService.getDataService().getCurrentBaselineRevision() == null) {
			children.add(getUserPage(site));
			children.add(getCalendarPage(site));
		}
		children.add(getSearchPage(site));

		if (InitDataProvider.getCustomSearchConfig().size() > 0) {
			children.add(getCustomSearchPage(site));
		}
	}

	/**
	 * Walks depth-first in list order. The first IPage wins; a folder gives its default page if it
	 * has one, and otherwise the first page found inside it. Other node kinds are skipped, and a
	 * null list yields null.
	 */
	private static IPage findFirstPage(List elements) {
		if (elements == null) {
			return null;
		}

		for (Iterator iter = elements.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (element instanceof IPage) {
				return (IPage) element;
			} else if (element instanceof IFolder) {
				IFolder folder = (IFolder) element;
				if (folder.getDefaultPage() != null) {
					return folder.getDefaultPage();
				}

				IPage page = findFirstPage(((Folder) element).getChildren());
				if (page != null) {
					return page;
				}
			}
		}
		return null;
	}

	/**
	 * Built-in topic order, used when topics.xml yields no root elements. "home" has no branch of
	 * its own in createTopicsTree and so goes to createCustomFolder. "modules", "documents",
	 * "testruns", "plans" and "favorites_shortcuts" appear only when a configured layout lists
	 * them.
	 */
	private static List getDefaultTopics() {
		List defaultChildren = new ArrayList();

		// Default order with default pages along with custom folders if extensions are created
		defaultChildren.add(new TopicPredefinedPage("home"));//home
		defaultChildren.add(new TopicPredefinedPage("dashboard"));//dashboard
		defaultChildren.add(new TopicPredefinedPage("workitems"));//workitems
		defaultChildren.add(new TopicPredefinedPage("wiki"));//wiki
		defaultChildren.add(new TopicPredefinedPage("baselines"));//baselines
		defaultChildren.add(new TopicPredefinedPage("builds"));//builds
		defaultChildren.add(new TopicPredefinedPage("quality"));//quality
		defaultChildren.add(new TopicPredefinedPage("reports"));//reports
		defaultChildren.add(new TopicPredefinedPage("monitor"));//monitor
		defaultChildren.add(new TopicPredefinedPage("repository_browser"));//repository/browser
		defaultChildren.add(new TopicPredefinedPage("global_shortcuts"));
		defaultChildren.add(new TopicPredefinedPage("project_shortcuts"));
		defaultChildren.add(new TopicPredefinedPage("user_shortcuts"));

		return defaultChildren;
	}

	/**
	 * Appends to the parent's existing children list when there is one, which must be an
	 * ArrayList, and sets the list back at the end. isRoot is true only for the root group path
	 * "". While a baseline is viewed, only topics accepted by isTopicInBaseline are built, and the
	 * overview page goes first instead of after the configured topics.
	 */
	private static void createTopicsTree(@NotNull Folder parent, @NotNull PortalSite site, @NotNull PortalSiteContext context, boolean isProject, boolean hasPermission) {
		ArrayList<INode> topicChildren = new ArrayList<INode>();
		if (parent.getChildren() != null) {
			topicChildren = (ArrayList<INode>) parent.getChildren();
		}
		boolean isRoot = "".equals(context.getScope().getProjectGroupPath());
		boolean repositoryBrowserCreated = false;
		List<String> handledIds = new ArrayList<String>();
		// in a baseline, the overview page comes first
		if (context.getBaseline() != null) {
			topicChildren.add(TopicDataProvider.createOverviewPage(site, hasPermission, true));
		}

		for (Iterator iter = getRootConfigElements(context).iterator(); iter.hasNext();) {
			Object element = iter.next();
			// Only TopicPredefinedPage entries of the layout are turned into nodes; other element
			// types are passed over.
			if (element instanceof TopicPredefinedPage) { // processing ids:


				String id = ((TopicPredefinedPage) element).getId();
				// The id is recorded before the baseline filter. So a configured "monitor" that is
				// filtered out in a baseline is not added again by the fallback after the loop.
				handledIds.add(id);
				if (context.getBaseline() != null && !isTopicInBaseline(id)) {
					continue;
				}

				// Each id adds at most one node. Topics that need a project scope, such as
				// modules, documents, baselines and builds, are dropped without notice at group
				// level. Unknown ids are tried as custom folders, and a null result adds nothing.
				if ("dashboard".equals(id)) {
					topicChildren.add(TopicDataProvider.createDashboardPage(site, hasPermission));
				} else if ("modules".equals(id) && isProject && trackerService.getTrackerPolicy().canUseModules()) {
					topicChildren.add(TopicDataProvider.createModulesTopic(site, hasPermission));
				} else if ("documents".equals(id) && isProject && trackerService.getTrackerPolicy().canUseLiveDocs()) {
					topicChildren.add(TopicDataProvider.createDocumentsTopic(site, hasPermission));
				} else if ("baselines".equals(id) && isProject) {
					topicChildren.add(TopicDataProvider.createBaseLinesPage(site, hasPermission));
				} else if ("wiki".equals(id) && (isProject || isRoot)) {
					topicChildren.add(TopicDataProvider.createWikiPage(site, hasPermission));
				} else if ("builds".equals(id) && isProject) {
					topicChildren.add(TopicDataProvider.createBuildsPage(site, hasPermission));
				} else if ("monitor".equals(id)) {
					topicChildren.add(TopicDataProvider.createMonitorPage(site, hasPermission, true));
				} else if ("workitems".equals(id)) {
					Folder folder = TopicDataProvider.createWorkItemsFolder(site, context, hasPermission);
					topicChildren.add(folder);
				} else if ("quality".equals(id)) {
					// In a project scope, quality is a folder with four fixed child pages. At
					// group level it is only the root page, with no folder.
					if (isProject) {
						Folder folder = TopicDataProvider.createQualityFolder(TopicDataProvider.createQualityRootPage(site, hasPermission), hasPermission);
						ArrayList<INode> qcChildren = new ArrayList<INode>();
						qcChildren.add(TopicDataProvider.createQualityXPCompilancePage(site, hasPermission));
						qcChildren.add(TopicDataProvider.createQualityWorkItemPage(site, hasPermission));
						qcChildren.add(TopicDataProvider.createQualityTestingPage(site, hasPermission));
						qcChildren.add(TopicDataProvider.createQualityCMMICompilancePage(site, hasPermission));
						folder.setChildren(qcChildren);
						topicChildren.add(folder);
					} else {
						topicChildren.add(TopicDataProvider.createQualityRootPage(site, hasPermission));
					}
				} else if ("reports".equals(id)) {
					if (isProject) {
						Folder folder = TopicDataProvider.createReportsFolder(site, hasPermission);
						folder.setDefaultPage(TopicDataProvider.createReportsRootPage(site, hasPermission));
						topicChildren.add(folder);
					}
				} else if ("repository_browser".equals(id)) {
					// A configured repository browser is visible. Without one, the same folder is
					// still appended after the loop with visible set to false, so its page can
					// always be reached.
					createRepositoryFolder(topicChildren, site, true);
					repositoryBrowserCreated = true;
				} else if ("global_shortcuts".equals(id)) {
					topicChildren.add(new Node("global_shortcuts", "/cydevia/ria/images/topicIcons/shortcuts.png", Localization.getString("navigation.topic.globalShortcuts"), null, null,
							null, true));
				} else if ("project_shortcuts".equals(id)) {
					if (isProject) {
						topicChildren.add(new Node("project_shortcuts", "/cydevia/ria/images/topicIcons/shortcuts.png", Localization.getString("navigation.topic.projectShortcuts"), null,
								null, null, true));
					}
				} else if ("user_shortcuts".equals(id)) {
					topicChildren.add(new Node("user_shortcuts", "/cydevia/ria/images/topicIcons/shortcuts.png", Localization.getString("navigation.topic.userShortcuts"), null,
							null, null, true));
				} else if ("favorites_shortcuts".equals(id)) {

					topicChildren.add(new Node("favorites_shortcuts", "/cydevia/ria/images/topicIcons/shortcuts.png", "Pinned (temporary)", null, null, null, true));
				} else if ("testruns".equals(id)) {
					if (isProject) {
						topicChildren.add(TopicDataProvider.createTestRunsPage(site, hasPermission));
					}
				} else if ("plans".equals(id)) {
					if (isProject) {
						topicChildren.add(TopicDataProvider.createPlansTopic(site, hasPermission));
					}
				} else {
					Folder custom = TopicDataProvider.createCustomFolder(id, site);
					if (custom != null) {
						topicChildren.add(custom);
					}
				}
			}
		}

		// Without a configured "monitor", one is still appended with its third flag set to false.
		if (!handledIds.contains("monitor")) {
			topicChildren.add(TopicDataProvider.createMonitorPage(site, hasPermission, false));
		}
		// Outside a baseline the overview page comes after the configured topics, mirroring the
		// baseline case at the top.
		if (context.getBaseline() == null) {
			topicChildren.add(TopicDataProvider.createOverviewPage(site, hasPermission, false));
		}
		topicChildren.add(TopicDataProvider.createUserDashboard(site, hasPermission));

		if (!repositoryBrowserCreated) {
			createRepositoryFolder(topicChildren, site, false);
		}

		parent.setChildren(topicChildren);
	}

	/**
	 * The only topics built while a baseline is viewed; every other configured id is skipped.
	 */
	private static boolean isTopicInBaseline(@NotNull String id) {
		return "home".equals(id) || "wiki".equals(id) || "workitems".equals(id) || "testruns".equals(id) || "plans".equals(id);
	}

	/**
	 * Resolves "topics.xml" for the current role and context through PDIConfigResolver. A missing
	 * layout, or one with no root elements, falls back to the built-in default list.
	 */
	@NotNull
	private static List getRootConfigElements(@NotNull PortalSiteContext context) {
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
		String uiRole = context.getRole();
		TopicLayoutConfig config = (TopicLayoutConfig) PDIConfigResolver.resolveComplexPortalConfig(uiRole, null, contextId, "topics.xml", new TopicLayoutDataHandler());
		return  isEmpty(config)? getDefaultTopics() : config.getRootElements();
	}

	private static boolean isEmpty(@Nullable TopicLayoutConfig config) {
		return config == null || (config.getRootElements() == null || config.getRootElements().size() == 0);
	}

	/**
	 * The hidden JSPage builders below share one shape: a fixed id, a label, a URL hash from the
	 * site context under that id, and a fixed widget. getInaccesibleMsg(hasPermission, true)
	 * produces a message only when read permission is missing.
	 */
	private static IPage getWorkItemPage(IPortalSite site, boolean hasPermission) {
		PortalSiteContext context = site.getContext();
		JSPage page = new JSPage("workitem", null, Localization.getString("navigation.topic.workItem"), null,
				getPortal().createUrlHash(context, "workitem", null), null, null, null, getInaccesibleMsg(hasPermission, true),
				false, false, JSPageWidgetEnum.WorkItem, false );
		page.setPortalSite(site);
		return page;
	}

	private static IPage getTestRunPage(IPortalSite site, boolean hasPermission) {
		PortalSiteContext context = site.getContext();
		JSPage page = new JSPage("testrun", null, Localization.getString("navigation.topic.testRun"), null,
				getPortal().createUrlHash(context, "testrun", null), null, null, null, getInaccesibleMsg(hasPermission, true),
				false, false, JSPageWidgetEnum.TestRun, false );
		page.setPortalSite(site);
		return page;
	}

	@NotNull
	private static IPage getPlanPage(@NotNull IPortalSite site, boolean hasPermission) {
		PortalSiteContext context = site.getContext();
		// Unlike its siblings, the plan page's label is the literal "plan" rather than a localized
		// string.
		JSPage page = new JSPage("plan", null, "plan", null,
				getPortal().createUrlHash(context, "plan", null), null, null, null, getInaccesibleMsg(hasPermission, true),
				false, false, JSPageWidgetEnum.Plan, false );
		page.setPortalSite(site);
		return page;
	}

	@NotNull
	private static IPage getWorkItemPickerPage(@NotNull IPortalSite site, boolean hasPermission) {
		PortalSiteContext context = site.getContext();
		JSPage page = new JSPage("workitempicker", null, Localization.getString("navigation.topic.workItemPicker"), null,
				getPortal().createUrlHash(context, "workitempicker", null), null, null, null, getInaccesibleMsg(hasPermission, true),
				false, false, JSPageWidgetEnum.WorkItemPicker, false);
		page.setPortalSite(site);
		return page;
	}

	private static IPage getBuildPage(IPortalSite site, boolean hasPermission) {
		PortalSiteContext context = site.getContext();
		JSPage page = new JSPage("build", null, Localization.getString("navigation.topic.build"), null,
				getPortal().createUrlHash(context, "build", null), null, null, null, getInaccesibleMsg(hasPermission, true),
				false, false, JSPageWidgetEnum.Build, false );
		page.setPortalSite(site);
		return page;
	}

	private static IPage getUserPage(IPortalSite site) {
		PortalSiteContext context = site.getContext();
		JSPage page = new JSPage("user", null, Localization.getString("navigation.topic.user"), null,
				getPortal().createUrlHash(context, "user", null), null, null, null, null, false, false, JSPageWidgetEnum.UserForm, false);
		page.setPortalSite(site);
		return page;
	}

	private static IPage getCalendarPage(IPortalSite site) {
		PortalSiteContext context = site.getContext();
		// The permission check always passes here, and the license argument is whether the
		// calendar editor may be used, so only a missing calendar licence produces a message.
		JSPage page = new JSPage("user_calendar", null, Localization.getString("navigation.topic.userCalendar"), null,
				getPortal().createUrlHash(context, "user_calendar", null), null, null, null, getInaccesibleMsg(true, trackerService.getTrackerPolicy().canUseCalendarEditor()),
				false, false, JSPageWidgetEnum.CalendarUser, false );
		page.setPortalSite(site);
		return page;
	}

	private static IPage getCustomSearchPage(IPortalSite site) {
		PortalSiteContext context = site.getContext();
		JSPage page = new JSPage("customsearch", null, Localization.getString("navigation.topic.search"), null,
				getPortal().createUrlHash(context, "customsearch", null), null, null, null, null, false, true, JSPageWidgetEnum.JSCustomSearch, false);
		page.setPortalSite(site);
		return page;
	}

	private static IPage getSearchPage(IPortalSite site) {
		PortalSiteContext context = site.getContext();
		JSPage page = new JSPage("search", null, Localization.getString("navigation.topic.search"), null,
				getPortal().createUrlHash(context, "search", null), null, null, null, null, false, true, JSPageWidgetEnum.SearchPage, false);
		page.setPortalSite(site);
		return page;
	}

	/**
	 * Permission is checked before licence, so a user who lacks both sees the security message. A
	 * null result means the page is accessible. It is package-visible so other providers in this
	 * package can use the same rule.
	 */
	static String getInaccesibleMsg(boolean hasPermision, boolean hasLicense) {
		if (!hasPermision) {
			return Localization.getString("security.cannotShowPage");
		} else if (!hasLicense) {
			return Localization.getString("license.featureNotAvailable");
		} else {
			return null;
		}
	}

	/**
	 * Builds one of three layouts. A project group other than the root gets only the work-item
	 * administration folder, and the root's default page is that folder's first child. A project
	 * and the repository root share a long fixed list that differs in project-specific versus
	 * global pages. In every case custom parent nodes, custom nodes and the common hidden pages
	 * are appended. Lacking read rights, nodes still appear and carry the security message.
	 */
	private static PortalSite createAdministrationSite(PortalSiteContext context) {
		PortalSite site = new PortalSite(context);
		IContextId contextId = PObjectDataProvider.scopeToContextId(site.getContext().getScope());
		boolean canRead = administrationPolicy.canRead(contextId);
		String inaccesibleMsg = getInaccesibleMsg(canRead, true);

		//----- Create items in correct order ------
		ArrayList<INode> children = new ArrayList<INode>();
		Folder root = null;

		IScope scope = context.getScope();
		boolean isProject = scope.getProjectId() != null;
		// The repository root is the scope with no project and the empty group path; any other
		// group path selects the single-folder layout.
		boolean isRepository = scope.getProjectId() == null && "".equals(scope.getProjectGroupPath());
		if (!isProject && !isRepository) {
			Folder folder = TopicDataProvider.createWorkItemsAdministrationFolder(site, context, inaccesibleMsg, canRead, true);
			children.add(folder);
			// The folder's first child must exist and be an IPage, since it becomes the root's
			// default page.
			root = new Folder(null, null, null, null, inaccesibleMsg, true, (IPage) folder.getChildren().get(0));
			root.setPortalSite(site);
		} else {
			if (isProject) {
				Page project = TopicDataProvider.createSingleProjectAdministrationPage(site, inaccesibleMsg);
				root = new Folder(null, null, null, null, inaccesibleMsg, true, project);
				children.add(project);
			} else {
				Page projects = TopicDataProvider.createProjectsAdministrationPage(site, inaccesibleMsg);
				root = new Folder(null, null, null, null, inaccesibleMsg, true, projects);
				children.add(projects);
				children.add(TopicDataProvider.createProjectTemplatesPage(site, inaccesibleMsg));
			}

			children.add(TopicDataProvider.createUserManagementAdministrationFolder(site, context, inaccesibleMsg));
			children.add(TopicDataProvider.createWorkItemsAdministrationFolder(site, context, inaccesibleMsg, canRead, false));
			children.add(TopicDataProvider.createWikiAdministrationFolder(site, inaccesibleMsg, canRead));
			// The testing folder needs test management to be usable, and the plans folder needs
			// permission to modify plans; both are checked at build time.
			if(new TestManagementServiceAccessor().getTestingService().getPolicy().canUseTestManagement()){
				children.add(TopicDataProvider.createTestingAdministrationFolder(site, inaccesibleMsg, canRead));             
			}
			if(trackerService.getTrackerPolicy().canModifyPlans()){
				children.add(TopicDataProvider.createPlansAdministrationFolder(site, inaccesibleMsg));
			}
			children.add(TopicDataProvider.createVariantsAdministrationPage(site, inaccesibleMsg));
			children.add(TopicDataProvider.createPortalAdministrationFolder(site, inaccesibleMsg));
			children.add(TopicDataProvider.createReportsAdministrationFolder(site, canRead));
			children.add(TopicDataProvider.createBuildingAdministrationFolder(site, inaccesibleMsg));
			children.add(TopicDataProvider.createNotificationAdministrationFolder(site, inaccesibleMsg));
			if (InitDataProvider.getInitData().announcementsEnabled) {
				children.add(TopicDataProvider.createAnnouncementsAdministrationPage(site, inaccesibleMsg));
			}

			// In this branch a null project id means the repository root, so scheduler and licence
			// administration appear only there.
			if (context.getScope().getProjectId() == null) {
				children.add(TopicDataProvider.createSchedulerAdministrationPage(site, inaccesibleMsg));
			}
			children.add(TopicDataProvider.createIndexAdministrationPage(site, inaccesibleMsg));
			if (context.getScope().getProjectId() == null) {
				children.add(TopicDataProvider.createLicenseAdministrationPage(site, inaccesibleMsg));
			}
			if (isProject) {
				children.add(TopicDataProvider.createRepositoriesAdministrationFolder(site,inaccesibleMsg));
			} else {
				children.add(TopicDataProvider.createRepositoriesAdministrationPage(site,inaccesibleMsg));
			}
			children.add(TopicDataProvider.createRepositoryAdministrationPage(site,inaccesibleMsg));

			// A configuration switch chooses between a connectors folder and a single page in
			// project scope. At repository level the flag is handed to the global connectors page
			// instead.
			final boolean showDoors = Configuration.getInstance().ui().showDoorsInConnectors();
			if (isProject) {
				if (showDoors) {
					children.add(TopicDataProvider.createConnectorsAdministrationFolder(site, inaccesibleMsg));
				} else {
					children.add(TopicDataProvider.createConnectorsAdministrationPage(site, inaccesibleMsg));
				}
			} else {
				children.add(TopicDataProvider.createGlobalConnectorsAdministrationPage(site, inaccesibleMsg, showDoors));
			}

			children.add(TopicDataProvider.createOSLCAdministrationFolder(site, inaccesibleMsg, isProject));
		}

		TopicDataProvider.addCustomAdministrationParentNodes(children, site);
		TopicDataProvider.addCustomAdministrationNodes(null, null, children, site);
		addCommonHiddenPages(children, site);

		root.setChildren(children);
		site.setRootFolder(root);
		return site;
	}

	/**
	 * Wraps the repository browser page in a "repository" folder whose default page and only child
	 * is that page, with URL hash "repository/browser". visible is passed to the folder only,
	 * which is how createTopicsTree adds it either as a configured topic or as a fallback.
	 */
	private static void createRepositoryFolder(List<INode> nodes, IPortalSite site, boolean visible) {
		PortalSiteContext context = site.getContext();
		JSPage browser = new JSPage("browser", null, Localization.getString("navigation.topic.repositoryBrowser"), null,
				getPortal().createUrlHash(context, "repository/browser", null), null, null, null, null, false, true,
				JSPageWidgetEnum.RepoBrowser, true );
		browser.setPortalSite(site);

		Folder folder = new Folder("repository", "/cydevia/ria/images/topicIcons/repository.png", Localization.getString("navigation.topic.repositoryBrowser"),
				null, null, visible, browser);
		folder.setPortalSite(site);

		ArrayList<INode> children = new ArrayList<INode>();
		children.add(browser);

		folder.setChildren(children);
		nodes.add(folder);
	}

	/**
	 * The shared PortalService portal, cast to Portal so that createUrlHash can be called on it.
	 */
	private static Portal getPortal() {
		return (Portal) PortalService.getPortal();
	}

	/**
	 * Runs synchronously: the result, which may be null, is handed to the callback before this
	 * method returns.
	 */
	public static void getContainerChildren(PortalSiteContext context, String parentPath, IJSRPCCallback<IFolder> callback) {
		IFolder result = getContainerChildren(context, parentPath);
		callback.callback(result);
	}

	/**
	 * Returns null when the path, context or scope is missing. Otherwise it returns a fresh,
	 * unnamed folder. A "modules" prefix lists every module under the project's "modules" path,
	 * each in its own nested site. A "documents" prefix lists the full folder tree and the
	 * documents below "documents". Only the prefix counts, so a deeper path lists from the top.
	 * Any other prefix, or a missing permission, gives an empty folder.
	 */
	public static IFolder getContainerChildren(PortalSiteContext context, String parentPath) {
		if (parentPath == null || context == null || context.getScope() == null) {
			return null;
		}
		String projectId = context.getScope().getProjectId();
		PortalSite site = new PortalSite(context);
		ArrayList<INode> children = new ArrayList<INode>();
		if (parentPath.startsWith("modules")) {
			if (trackerService.getTrackerPolicy().canUseModules()) {
				String rootDsPath = "modules";
				Collection<DSFolderLister.DSEntry> modules = ModulesDataProvider.listModulesForTree(projectId, rootDsPath);
				for (DSFolderLister.DSEntry module : modules) {
					String moduleId = module.getFile();
					// Each module gets a DS path of "modules/" plus the module id, which is the
					// form createSubPageForOldModule builds from a page path.
					String moduleDsPath = new StringBuilder().append(rootDsPath).append("/").append(moduleId).toString();
					PortalSite moduleSite = site.createSiteForDsPath(moduleDsPath, false);
					children.add(TopicDataProvider.createModulePage(moduleSite, true, module.getFile()));
				}
			}
		} else if (parentPath.startsWith("documents") && trackerService.getTrackerPolicy().canUseLiveDocs()) {
			ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
			ILocation projectLocation = trackerProject.getLocation();
			ILocation location = projectLocation.append("documents");
			listLivedocFolders(site, projectLocation, location, children);
			listLivedocs(site, projectLocation, location, children);
		}
		Folder result = new Folder(null, null, null, null, null, false, null);
		result.setChildren(children);
		return result;
	}

	/**
	 * Recursive depth-first listing. Inside each subfolder, its own subfolders are listed before
	 * its documents. DS paths are made relative to the project location, the same form that
	 * createSubPageForLiveDoc appends to that location.
	 */
	private static void listLivedocFolders(PortalSite site, ILocation projectLocation, ILocation location, List<INode> children) {
		IDocumentsManager documentsManager = trackerService.getDocumentsManager();
		Collection<ILocation> folders = documentsManager.getSubFolders(location);
		for (ILocation folderLocation : folders) {
			ArrayList<INode> folderChildren = new ArrayList<INode>();
			listLivedocFolders(site, projectLocation, folderLocation, folderChildren);
			listLivedocs(site, projectLocation, folderLocation, folderChildren);
			ILocation relativeLocation = folderLocation.getRelativeLocation(projectLocation);
			String id = folderLocation.getLastComponent();
			String dsPath = relativeLocation.serialize();
			PortalSite folderSite = site.createSiteForDsPath(dsPath, true);
			JSPage folderOverviewPage = TopicDataProvider.createLiveDocOverviewPage(folderSite, dsPath, id, true);
			// The folder's default page is its overview page, built in a nested site for the
			// folder's own DS path.
			Folder folder = new Folder(id, "/cydevia/ria/images/projectlist/folder_closed.gif", id, null, null, true, folderOverviewPage);
			folderOverviewPage.setParent(folder);
			folder.setChildren(folderChildren);
			children.add(folder);
		}
	}

	/**
	 * Adds one page per document directly in this location, each in a nested site for its
	 * project-relative DS path and with the icon for its document format.
	 */
	private static void listLivedocs(PortalSite site, ILocation projectLocation, ILocation location, List<INode> children) {
		IDocumentsManager documentsManager = trackerService.getDocumentsManager();
		Collection<IDocument> documents = documentsManager.getDocuments(location);
		for (IDocument document : documents) {
			String documentName = document.getDocumentName();
			String documentDsPath = document.getLocation().getRelativeLocation(projectLocation).serialize();
			PortalSite documentSite = site.createSiteForDsPath(documentDsPath, false);
			String icon = JSLiveDoc.getIconUrl(document.getDocumentFormat(), true);
			children.add(TopicDataProvider.createLiveDocPage(documentSite, true, documentName, documentDsPath, icon));
		}
	}

	/**
	 * A blank query returns the input unchanged. Each "more…" flag asks to expand one category to
	 * up to 100 results; every pass is skipped when another category's flag is set, so only that
	 * category is searched. With no flag set, all seven passes run with a limit of 10 each. Type
	 * "wiki" leaves only the document and wiki passes.
	 */
	@SuppressWarnings("boxing")
	public static SearchData doSearch(SearchData input) {
		if (input.query == null || input.query.trim().length() == 0) { // empty query
			return input;
		}

		// These show-more flags are cleared first, so a pass that does not run cannot report stale
		// "more" results.
		input.showMoreModuleWorkItems = false;
		input.showMoreWikiPages = false;
		input.showMoreWorkItems = false;
		input.showMoreTestRuns = false;
		input.showMoreAttachments = false;
		input.showMoreRichPages = false;

		if (!input.moreWikiPages && !input.moreWorkItems && !input.moreTestRuns && !input.moreAttachments
				&& !input.moreRichPages && !input.morePlans) {
			searchDocuments(input);
		}

		if (!input.moreModuleWorkItems && !input.moreWorkItems && !input.moreTestRuns && !input.moreAttachments
				&& !input.moreRichPages && !input.morePlans) {
			searchWiki(input);
		}

		if (!input.moreModuleWorkItems && !input.moreWikiPages && !"wiki".equals(input.type) && !input.moreTestRuns
				&& !input.moreAttachments && !input.moreRichPages && !input.morePlans) {
			searchWorkItems(input);
		}

		if (!input.moreModuleWorkItems && !input.moreWikiPages && !"wiki".equals(input.type) && !input.moreWorkItems
				&& !input.moreAttachments && !input.moreRichPages && !input.morePlans) {
			searchTestRuns(input);
		}

		if (!input.moreModuleWorkItems && !input.moreWikiPages && !"wiki".equals(input.type) && !input.moreWorkItems
				&& !input.moreTestRuns && !input.moreRichPages && !input.morePlans) {
			searchAttachments(input);
		}

		if (!input.moreModuleWorkItems && !input.moreWikiPages && !"wiki".equals(input.type) && !input.moreWorkItems
				&& !input.moreTestRuns && !input.moreAttachments && !input.morePlans) {
			searchRichPages(input);
		}

		if (!input.moreModuleWorkItems && !input.moreWikiPages && !"wiki".equals(input.type) && !input.moreWorkItems
				&& !input.moreTestRuns && !input.moreAttachments && !input.moreRichPages) {
			searchPlans(input);
		}

		// Header data for the result page. The space title is looked up in the scope's project
		// even when the search runs everywhere.
		if (input.scope.getProjectId() != null) {
			input.projectName = trackerService.getTrackerProject(input.scope.getProjectId()).getName();
		}

		if (input.spaceId != null && !REPO_ROOT.equals(input.spaceId)) {
			input.spaceTitle = trackerService.getFolderManager().getFolder(input.scope.getProjectId(), input.spaceId).getTitle();
		}

		return input;
	}

	/**
	 * A group scope or an "everywhere" search widens the scope to the root group. The raw query is
	 * put in parentheses before handleScopeToQuery adds scope terms. "date" sort becomes
	 * "~updated"; otherwise no sort key is passed.
	 */
	private static void searchRichPages(SearchData input) {
		final int limit = input.moreRichPages ? 100 : 10;
		IScope scopeAdj = input.scope;
		if (scopeAdj.getProjectGroupPath() != null || input.everywhere) {
			scopeAdj = new ProjectGroupScope("");
		}
		String query = PObjectTableDataProvider.handleScopeToQuery(scopeAdj, new StringBuilder("(").append(input.query).append(")").toString());
		IPObjectList instances = trackerService.getDataService().searchInstances("RichPage", query, "date".equals(input.sort) ? "~updated" : null, limit);
		// Counts raw hits, unresolvable ones included. Example: 10 hits with 2 unresolvable still
		// offer "more" while listing 8.
		input.showMoreRichPages = !input.moreRichPages && instances.size() == 10;
		input.richPages = new ArrayList<JSRichPage>();
		List<String> fieldIds = new ArrayList<String>();
		fieldIds.add("id");
		fieldIds.add("pageName");
		fieldIds.add("project");
		fieldIds.add("updated");
		for (Iterator<?> iterator = instances.iterator(); iterator.hasNext();) {
			IRichPage page = (IRichPage) iterator.next();
			if (page.isUnresolvable()) {
				continue;
			}
			RichPageTransformer tr = new RichPageTransformer(page);
			JSRichPage jsRichPage = (JSRichPage) tr.transformToJS(fieldIds, true, null, null, true, true, null);
			JSProject project = jsRichPage.getProject();
			// A missing project, or one with an empty name, gives a null project id in the URL,
			// and a null space becomes "_default". The hash carries the current baseline revision.
			jsRichPage.urlHash = PortalService.getPortal().createProjectWikiUrlHash(project == null ? null : "".equals(project.getName()) ? null : project.getId(), getSpace(jsRichPage.space),
					jsRichPage.getId(), trackerService.getDataService().getCurrentBaselineRevision(), null);

			if (jsRichPage.getValue("updated") != null) {
				jsRichPage.updatedAgo = DateTimeUtils.getDifferenceTime(((JSDate) jsRichPage.getValue("updated")).getDate(), new Date());
			}
			input.richPages.add(jsRichPage);
		}
	}

	/**
	 * Follows the same pattern as rich pages, with fields id, project and updated and no
	 * relative-age text.
	 */
	private static void searchPlans(SearchData input) {
		final int limit = input.morePlans ? 100 : 10;
		IScope scopeAdj = input.scope;
		if (scopeAdj.getProjectGroupPath() != null || input.everywhere) {
			scopeAdj = new ProjectGroupScope("");
		}
		String query = PObjectTableDataProvider.handleScopeToQuery(scopeAdj, new StringBuilder("(").append(input.query).append(")").toString());
		IPObjectList instances = trackerService.getDataService().searchInstances("Plan", query, "date".equals(input.sort) ? "~updated" : null, limit);
		input.showMorePlans = !input.morePlans && instances.size() == 10;
		input.plans = new ArrayList<JSPlan>();
		List<String> fieldIds = new ArrayList<String>();
		fieldIds.add("id");
		fieldIds.add("project");
		fieldIds.add("updated");
		for (Iterator<IPlan> iterator = instances.iterator(); iterator.hasNext();) {
			IPlan plan = iterator.next();
			if (plan.isUnresolvable()) {
				continue;
			}
			PlanTransformer tr = new PlanTransformer(plan);
			JSPlan jsPlan = (JSPlan) tr.transformToJS(fieldIds, true, null, null, true, true, null);
			input.plans.add(jsPlan);
		}
	}

	/**
	 * Without usable test management the pass returns before touching input.testRuns, so that
	 * field keeps whatever it held.
	 */
	private static void searchTestRuns(SearchData input) {
		final boolean canUse = new TestManagementServiceAccessor().getTestingService().getPolicy().canUseTestManagement();
		if (!canUse) {
			return;
		}
		final int limit = input.moreTestRuns ? 100 : 10;
		IScope scopeAdj = input.scope;
		if (scopeAdj.getProjectGroupPath() != null || input.everywhere) {
			scopeAdj = new ProjectGroupScope("");
		}
		String query = PObjectTableDataProvider.handleScopeToQuery(scopeAdj, new StringBuilder("(").append(input.query).append(")").toString());
		IPObjectList instances = trackerService.getDataService().searchInstances("TestRun", query, "date".equals(input.sort) ? "~updated" : null, limit);
		input.showMoreTestRuns = !input.moreTestRuns && instances.size() == 10;
		input.testRuns = new ArrayList<JSTestRun>();
		List<String> fieldIds = new ArrayList<String>();
		fieldIds.add("id");
		fieldIds.add("title");
		fieldIds.add("project");
		fieldIds.add("template");
		fieldIds.add("status");
		fieldIds.add("updated");
		for (Iterator<?> iterator = instances.iterator(); iterator.hasNext();) {
			ITestRun testRun = (ITestRun) iterator.next();
			if (testRun.isUnresolvable()) {
				continue;
			}
			TestRunTransformer tr = new TestRunTransformer(testRun);
			JSTestRun jsTestRun = (JSTestRun) tr.transformToJS(fieldIds, true, null, null, true, true, null);
			if (jsTestRun.getValue("updated") != null) {
				jsTestRun.updatedAgo = DateTimeUtils.getDifferenceTime(((JSDate) jsTestRun.getValue("updated")).getDate(),
						new Date());
			}
			input.testRuns.add(jsTestRun);
		}
	}

	@SuppressWarnings({ "unchecked", "boxing" })
	private static void searchAttachments(SearchData input) {
		int limit = input.moreAttachments ? 100 : 10;
		IScope scopeAdj = input.scope;
		if (scopeAdj.getProjectGroupPath() != null || input.everywhere) {
			scopeAdj = new ProjectGroupScope("");
		}

		String project = scopeAdj.getProjectId();
		input.attachmentContainers = new ArrayList<IJSAttachmentContainer>();
		// Makes sure the work item list is non-null even when the work item pass did not run.
		if (input.workItems == null) {
			input.workItems = new ArrayList<JSWorkItem>();
		}
		List<String> attachmentFieldIds = new ArrayList<String>();
		attachmentFieldIds.add("fileName");
		attachmentFieldIds.add("url");
		attachmentFieldIds.add("author");
		attachmentFieldIds.add("updated");
		attachmentFieldIds.add("id");

		List<String> workItemFieldIds = new ArrayList<String>();
		workItemFieldIds.add("id");
		workItemFieldIds.add("title");
		workItemFieldIds.add("type");
		workItemFieldIds.add("project");
		workItemFieldIds.add("updated");

		String query = input.query;
		// In a project scope the query becomes "project.id:<id>", plus the user text in
		// parentheses when it is not blank, and is not sent through handleScopeToQuery. Example:
		// project "P1" and text "spec" give "project.id:P1 AND (spec)". A group or everywhere
		// scope sends the raw text.
		if (project != null) {
			query = "project.id:" + project;
			if (com.cydevia.core.util.StringUtils.getNullIfEmptyTrimmed(input.query) != null) {
				query += " AND (" + input.query + ")";
			}
		}

		IPObjectList wiAttachments = trackerService.getDataService().searchInstances("Attachment", query, "date".equals(input.sort) ? "~updated" : null,
				limit);
		int wiCount = wiAttachmentSearch(input, wiAttachments, attachmentFieldIds, workItemFieldIds);
		input.attachmentsCount = wiCount;
		limit -= wiCount;
		IPObjectList wikiAttachments = trackerService.getDataService().searchInstances("WikiPageAttachment", query,
				"date".equals(input.sort) ? "~updated" : null, limit);
		int wikiCount = wikiAttachmentSearch(input, wikiAttachments, attachmentFieldIds);
		input.attachmentsCount += wikiCount;
		limit -= wikiCount;
		IPObjectList moduleAttachments = trackerService.getDataService().searchInstances("ModuleAttachment", query,
				"date".equals(input.sort) ? "~updated" : null, limit);
		int docuCount = documentAttachmentSearch(input, moduleAttachments, attachmentFieldIds);
		input.attachmentsCount += docuCount;
		IPObjectList testRunAttachments = trackerService.getDataService().searchInstances("TestRunAttachment", query, "date".equals(input.sort) ? "~updated" : null, limit);
		int tstRunCount = testRunAttachmentSearch(input, testRunAttachments, attachmentFieldIds);
		input.attachmentsCount += tstRunCount;
		// The total counts only containers actually added, so unresolvable attachments and
		// work-item attachments without a work item are left out. "More" is offered only when that
		// total is exactly 10.
		input.attachmentsCount = wiCount + wikiCount + docuCount + tstRunCount;
		input.showMoreAttachments = !input.moreAttachments && input.attachmentsCount == 10;
		// The kinds were fetched separately, so the merged list is sorted again here, newest
		// first.
		if ("date".equals(input.sort)) {
			Collections.sort(input.attachmentContainers, attachmentDateComparator);
		}
	}

	/**
	 * Skips an attachment that does not resolve, or whose module does not resolve. Each kept
	 * attachment is paired with a node for its module, and its label reads "Project" or
	 * "Project/Space" from the module's space.
	 */
	private static int documentAttachmentSearch(SearchData input, IPObjectList moduleAttachments, List<String> attachmentFieldIds) {
		int attachmentsAdded = 0;
		for (Iterator<IModuleAttachment> moduleIterator = moduleAttachments.iterator(); moduleIterator.hasNext();) {
			IModuleAttachment attachment = moduleIterator.next();
			if (attachment.isUnresolvable()) {
				continue;
			}
			IModule module = attachment.getModule();
			if (module.isUnresolvable()) {
				continue;
			}
			WikiIndexDataNode moduleNode = transformModule(module);
			AttachmentTransformer transformer = new AttachmentTransformer(attachment);
			JSAttachment jsAttachment = (JSAttachment) transformer.transformToJS(attachmentFieldIds, true, null, null, true, true, null);
			if (jsAttachment.getValue("updated") != null) {
				jsAttachment.updatedAgo = DateTimeUtils.getDifferenceTime(((JSDate) jsAttachment.getValue("updated")).getDate(), new Date());
			}
			jsAttachment.setProjectName(getProjectAndSpaceName(module.getProject(), moduleNode.space));
			IJSAttachmentContainer container = new JSWikiIndexDataNodeAttachmentContainer(moduleNode, jsAttachment);
			attachmentsAdded++;
			input.attachmentContainers.add(container);
		}
		return attachmentsAdded;
	}

	/**
	 * Builds the same page-info map that transformPage reads from wiki search results. No "author"
	 * key is set, so the node's author stays empty.
	 */
	private static int wikiAttachmentSearch(SearchData input, IPObjectList wikiAttachments, List<String> attachmentFieldIds) {
		int attachmentsAdded = 0;
		for (Iterator<IWikiPageAttachment> wikiIterator = wikiAttachments.iterator(); wikiIterator.hasNext();) {
			IWikiPageAttachment attachment = wikiIterator.next();
			if (attachment.isUnresolvable()) {
				continue;
			}
			IWikiPage page = attachment.getWikiPage();
			if (page.isUnresolvable()) {
				continue;
			}
			Map<String, Object> pageInfo = new HashMap<String, Object>();
			pageInfo.put("name", page.getPageName());
			pageInfo.put("space", page.getSpaceId());
			pageInfo.put("project", page.getProjectId());
			pageInfo.put("created", page.getCreated());
			pageInfo.put("updated", page.getUpdated());
			pageInfo.put("titleOrName", page.getTitleOrName());
			AttachmentTransformer transformer = new AttachmentTransformer(attachment);
			WikiIndexDataNode node = transformPage(pageInfo);
			JSAttachment jsAttachment = (JSAttachment) transformer.transformToJS(attachmentFieldIds, true, null, null, true, true, null);
			if (jsAttachment.getValue("updated") != null) {
				jsAttachment.updatedAgo = DateTimeUtils.getDifferenceTime(((JSDate) jsAttachment.getValue("updated")).getDate(), new Date());
			}

			jsAttachment.setProjectName(getProjectAndSpaceName(page.getProject(), page.getSpaceId()));
			IJSAttachmentContainer container = new JSWikiIndexDataNodeAttachmentContainer(node, jsAttachment);
			attachmentsAdded++;
			input.attachmentContainers.add(container);
		}
		return attachmentsAdded;
	}

	/**
	 * A null project means a repository space: the default space gives "", and any other space
	 * gives its title or name. In a project, the default space gives the project name, and any
	 * other space "Name/Space". Example: project "Alpha" with space titled "Design Docs" gives
	 * "Alpha/Design Docs". spaceName must be non-null.
	 */
	private static String getProjectAndSpaceName(IProject project, String spaceName) {
		final boolean isDefaultSpace = spaceName.equals("_default");
		String name;
		if (project == null) {  // this is repository space
			com.cydevia.alm.projects.model.IFolder spaceFolder = trackerService.getFolderManager().getFolder(null, spaceName);
			name = isDefaultSpace ? "" : spaceFolder.getTitleOrName();
		} else {
			name = project.getName();
			if (!isDefaultSpace) {
				com.cydevia.alm.projects.model.IFolder spaceFolder = trackerService.getFolderManager().getFolder(project.getId(), spaceName);
				name += "/" + spaceFolder.getTitleOrName();
			}
		}
		return name;
	}

	/**
	 * Attachments with no work item, or an unresolvable one, are dropped and not counted. The
	 * project label is set only when the transformed work item has a project.
	 */
	private static int wiAttachmentSearch(SearchData input, IPObjectList wiAttachments, List<String> attachmentFieldIds,
			List<String> workItemFieldIds) {
		int attachmentsAdded = 0;
		for (Iterator<IAttachment> workItemIterator = wiAttachments.iterator(); workItemIterator.hasNext();) {
			IAttachment attachment = workItemIterator.next();
			if (attachment.isUnresolvable()) {
				continue;
			}
			IWorkItem wi = attachment.getWorkItem();
			if (wi != null && !wi.isUnresolvable()) { // ignore attachments outside work items
				AttachmentTransformer transformer = new AttachmentTransformer(attachment);
				JSAttachment jsAttachment = (JSAttachment) transformer.transformToJS(attachmentFieldIds, true, null, null, true,
						true, null);
				WorkitemTransformer wiTransformer = new WorkitemTransformer(wi);
				JSWorkItem item = (JSWorkItem) wiTransformer.transformToJS(workItemFieldIds, true, null, null, true, true, null);
				attachmentsAdded++;
				if (jsAttachment.getValue("updated") != null) {
					jsAttachment.updatedAgo = DateTimeUtils.getDifferenceTime(((JSDate) jsAttachment.getValue("updated")).getDate(),
							new Date());
				}

				if (item.getProject() != null) {
					jsAttachment.setProjectName(item.getProject().getName());
				}
				input.attachmentContainers.add(new JSWorkItemAttachmentContainer(item, jsAttachment));
			}
		}
		return attachmentsAdded;
	}

	/**
	 * Skips unresolvable attachments and test runs. The label is the test run's project name,
	 * taken from the node built by transformTestRun.
	 */
	private static int testRunAttachmentSearch(SearchData input, IPObjectList testRunAttachments, List<String> attachmentFieldIds) {
		int attachmentsAdded = 0;
		for (Iterator<ITestRunAttachment> i = testRunAttachments.iterator(); i.hasNext();) {
			ITestRunAttachment attachment = i.next();
			if (attachment.isUnresolvable()) {
				continue;
			}
			ITestRun testRun = attachment.getTestRun();
			if (testRun.isUnresolvable()) {
				continue;
			}
			WikiIndexDataNode testRunNode = transformTestRun(testRun);
			AttachmentTransformer transformer = new AttachmentTransformer(attachment);
			JSAttachment jsAttachment = (JSAttachment) transformer.transformToJS(attachmentFieldIds, true, null, null, true, true, null);
			if (jsAttachment.getValue("updated") != null) {
				jsAttachment.updatedAgo = DateTimeUtils.getDifferenceTime(((JSDate) jsAttachment.getValue("updated")).getDate(), new Date());
			}
			jsAttachment.setProjectName(testRunNode.projectName);
			IJSAttachmentContainer container = new JSWikiIndexDataNodeAttachmentContainer(testRunNode, jsAttachment);
			attachmentsAdded++;
			input.attachmentContainers.add(container);
		}
		return attachmentsAdded;
	}

	/**
	 * Same scope and limit rules as the other passes, but with ten fields, including severity,
	 * priority and resolution, for the work item result list.
	 */
	@SuppressWarnings("boxing")
	private static void searchWorkItems(SearchData input) {
		final int limit = input.moreWorkItems ? 100 : 10;
		IScope scopeAdj = input.scope;
		if (scopeAdj.getProjectGroupPath() != null || input.everywhere) {
			scopeAdj = new ProjectGroupScope("");
		}
		String query = PObjectTableDataProvider.handleScopeToQuery(scopeAdj, new StringBuilder("(").append(input.query).append(")").toString());
		IPObjectList instances = trackerService.getDataService().searchInstances("WorkItem", query, "date".equals(input.sort) ? "~updated" : null, limit);
		input.showMoreWorkItems = !input.moreWorkItems && instances.size() == 10;
		input.workItems = new ArrayList<JSWorkItem>();
		List<String> fieldIds = new ArrayList<String>();
		fieldIds.add("id");
		fieldIds.add("title");
		fieldIds.add("type");
		fieldIds.add("severity");
		fieldIds.add("priority");
		fieldIds.add("status");
		fieldIds.add("resolution");
		fieldIds.add("project");
		fieldIds.add("created");
		fieldIds.add("updated");
		for (Iterator<?> iterator = instances.iterator(); iterator.hasNext();) {
			IWorkItem workItem = (IWorkItem) iterator.next();
			if (workItem.isUnresolvable()) {
				continue;
			}
			WorkitemTransformer tr = new WorkitemTransformer(workItem);
			JSWorkItem jsWorkItem = (JSWorkItem) tr.transformToJS(fieldIds, true, null, null, true, true, null);
			if (jsWorkItem.getValue("updated") != null) {
				jsWorkItem.updatedAgo = DateTimeUtils.getDifferenceTime(((JSDate) jsWorkItem.getValue("updated")).getDate(),
						new Date());
			}
			input.workItems.add(jsWorkItem);
		}
	}

	/**
	 * Key "projectName/space/id", so modules with the same id in different projects or spaces stay
	 * apart. Example: "Alpha/Design/Spec". A null space appears as "null".
	 */
	private static String createKey(WikiIndexDataNode module) {
		return module.projectName + "/" + module.space + "/" + module.id;
	}

	/**
	 * Skipped at the repository root. There are two sources: modules that contain matching work
	 * items (firstBundle, each with its hits) and modules matching on their own (secondBundle,
	 * with empty lists) that are not already in the first. The output alternates between them
	 * until the limit is reached. Example with a limit of 10 and 7 keys in each: i = 0..4 adds 10
	 * entries and the loop stops.
	 */
	@SuppressWarnings("boxing")
	private static void searchDocuments(SearchData input) {
		if (input.spaceId != null && REPO_ROOT.equals(input.spaceId)) {
			return;
		}
		ITrackerProject project = null;
		// The project filter is left null for an "everywhere" search or a group scope.
		if (input.scope.getProjectId() != null && !input.everywhere) {
			project = trackerService.getTrackerProject(input.scope.getProjectId());
		}

		String query = "(" + input.query + ")";
		String spaceId = input.spaceId;
		final int modulesLimit = input.moreModuleWorkItems ? 100 : 10;
		final boolean sortByDate = "date".equals(input.sort);
		// Always fetches up to 100 work items whatever the module limit, because the limit applies
		// to modules, not to work items.
		List<IWorkItem> moduleWorkItems = trackerService.getModuleManager().getModuleWorkItems(project, query, sortByDate ? "~updated" : null, spaceId, 100);
		input.moduleWorkItems = new LinkedHashMap<String, ArrayList<JSWorkItem>>();
		LinkedHashMap<String, ArrayList<JSWorkItem>> firstBundle = new LinkedHashMap<String, ArrayList<JSWorkItem>>();
		LinkedHashMap<String, ArrayList<JSWorkItem>> secondBundle = new LinkedHashMap<String, ArrayList<JSWorkItem>>();
		input.modules = new LinkedHashMap<String, WikiIndexDataNode>();
		for (IWorkItem workItem : moduleWorkItems) {
			if (workItem.isUnresolvable()) {
				continue;
			}
			IModule containingModule = trackerService.getModuleManager().getContainingModule(workItem);
			if (containingModule.isUnresolvable()) {
				continue;
			}
			WorkitemTransformer tr = new WorkitemTransformer(workItem);
			JSWorkItem jsWorkItem = (JSWorkItem) tr.transformToJS(null, true, null, null, true, true, null);
			WikiIndexDataNode jsModule = transformModule(containingModule);
			String key = createKey(jsModule);
			// The first work item of a module registers the module and an empty hit list; later
			// work items in the same module append to that list.
			if (!firstBundle.containsKey(key)) {
				input.modules.put(key, jsModule);
				firstBundle.put(key, new ArrayList<JSWorkItem>());
			}
			firstBundle.get(key).add(jsWorkItem);
		}
		IPObjectList foundModules = trackerService.getDataService().searchInstances("Module", getModuleQuery(query, project, spaceId), sortByDate ? "~updated" : null, 100);
		for (Iterator iterator = foundModules.iterator(); iterator.hasNext();) {
			IModule module = (IModule) iterator.next();
			if (module.isUnresolvable()) {
				continue;
			}
			WikiIndexDataNode transformModule = transformModule(module);
			String key = createKey(transformModule);
			// Modules already listed through their work items are not added again, so each key
			// belongs to exactly one bundle.
			if (!firstBundle.containsKey(key)) {
				input.modules.put(key, transformModule);
				secondBundle.put(key, new ArrayList<JSWorkItem>());
			}
		}
		ArrayList<String> firstKeys = new ArrayList<String>(firstBundle.keySet());
		ArrayList<String> secondKeys = new ArrayList<String>(secondBundle.keySet());
		for (int i = 0; i < modulesLimit && (input.moduleWorkItems.size() < modulesLimit); i++) {
			String firstKey = null;
			String secondKey = null;
			if (firstKeys.size() > 0 && firstKeys.size() > i) {
				firstKey = firstKeys.get(i);
				input.moduleWorkItems.put(firstKey, firstBundle.get(firstKey));
			}
			if (secondKeys.size() > 0 && secondKeys.size() > i) {
				secondKey = secondKeys.get(i);
				input.moduleWorkItems.put(secondKey, secondBundle.get(secondKey));
			}
		}
		// Date sorting reorders the selected modules by their own updated time, so modules from
		// the two bundles end up mixed by date.
		if (sortByDate) { 
			input.moduleWorkItems = sortModules(input.moduleWorkItems, input.modules);
		}
		// "More" is offered only when exactly the limit of modules was listed and the client is
		// not already viewing the expanded list.
		input.showMoreModuleWorkItems = input.moduleWorkItems.size() == modulesLimit && !input.moreModuleWorkItems;
	}

	/**
	 * Orders keys by their module's updated time, newest first. A null date counts as 0, so it
	 * sorts last. Equal times fall back to key order so that distinct keys never collapse in the
	 * TreeMap. Example: times 200 and 100 give a positive difference, so the first key comes
	 * first. Every key must be present in modules.
	 */
	@SuppressWarnings({"unchecked", "serial"})
	private static LinkedHashMap<String, ArrayList<JSWorkItem>> sortModules(LinkedHashMap<String, ArrayList<JSWorkItem>> moduleWorkItems, final LinkedHashMap<String, WikiIndexDataNode> modules) {
		TreeMap<String, ArrayList<JSWorkItem>> treeMap = new TreeMap<String, ArrayList<JSWorkItem>>(new Comparator<String>() {

			@Override
			public int compare(String key1, String key2) {
				Date date1 = modules.get(key1).updated;
				long time1 = date1 != null ? date1.getTime() : 0;
				Date date2 = modules.get(key2).updated;
				long time2 = date2 != null ? date2.getTime() : 0;
				long diff = time1 - time2;
				return diff < 0 ? 1 : (diff > 0 ? -1 : key1.compareTo(key2));
			}
		});
		treeMap.putAll(moduleWorkItems);
		return new LinkedHashMap<String, ArrayList<JSWorkItem>>(treeMap);
	}

	/**
	 * An "everywhere" search uses a null project. REPO_ROOT switches to the repository-root
	 * project marker and a null space. "More" is offered when exactly 10 pages come back, counted
	 * before pages whose project no longer resolves are dropped by transformPage.
	 */
	private static void searchWiki(SearchData input) {
		String projectId = null;
		if (!input.everywhere) {
			projectId = input.scope.getProjectId();
		}
		String spaceId = input.spaceId;
		if (input.spaceId != null && REPO_ROOT.equals(input.spaceId)) {
			projectId = "repo_root_as_project_name";
			spaceId = null;
		}
		List<Map<String, Object>> searchPages = WikiTreeProvider.wikiServiceAccessor.searchPages(projectId, spaceId, 
				input.query, "date".equals(input.sort) ? "~updated" : null, input.moreWikiPages ? 100 : 10);
		input.wikiPages = new ArrayList<WikiIndexDataNode>();
		input.showMoreWikiPages = searchPages.size() == 10 && !input.moreWikiPages;
		for (Map<String, Object> pageInfo : searchPages) {
			WikiIndexDataNode transformPage = transformPage(pageInfo);
			if (transformPage != null) {
				input.wikiPages.add(transformPage);
			}
		}
	}

	/**
	 * Adds project and space filters to the query. With a project, the space filter targets the
	 * serialized location of "modules/<space>" under that project, as grandparent. Example:
	 * "(spec)" with project P1 and space "Design" gives "(spec) AND project.id:P1 AND
	 * moduleLocation.grandparent:"<location>"". searchDocuments always passes a parenthesized
	 * query, so the empty-query branches are not reached from there.
	 */
	private static String getModuleQuery(String query, IProject project, String spaceId) {
		ILocation grand = null;
		String grandLocation = null;
		if (project != null) {
			grand = project.getLocation().append("modules/" + spaceId);
			grandLocation = grand.serialize();
		}

		if ((query == null) || "".equals(query)) {
			if (project == null) {
				return spaceId == null ? "" : " AND moduleLocation.grandparent:\"" + grandLocation + "\"";
			} else {
				return "project.id:" + project.getId() + (spaceId == null ? "" : " AND moduleLocation.grandparent:\"" + grandLocation + "\"");
			}
		} else {
			if (project == null) {
				return query + (spaceId == null ? "" : " AND moduleLocation.grandparent:\"" + grandLocation + "\"");
			} else {
				return query + " AND project.id:" + project.getId()
						+ (spaceId == null ? "" : " AND moduleLocation.grandparent:\"" + grandLocation + "\"");
			}
		}
	}

	/**
	 * A null space id maps to "_default", the id that the URL builders and getProjectAndSpaceName
	 * treat as the default space.
	 */
	private static String getSpace(String spaceId) {
		return spaceId == null ? "_default" : spaceId;
	}

	/**
	 * Maps one page-info map to a result node, and returns null when the page's project no longer
	 * resolves. The marker "repo_root_as_project_name" and "" both mean no project. Space
	 * "_modules" gives a module URL and a document icon; any other space gives a wiki URL at the
	 * current baseline revision. Author and updatedBy ids, when present, are resolved to users.
	 */
	private static WikiIndexDataNode transformPage(Map<String, Object> pageInfo) {
		WikiIndexDataNode page = new WikiIndexDataNode();
		page.id = (String) pageInfo.get("name");
		page.space = (String) pageInfo.get("space");
		page.spaceTitle = (String) pageInfo.get("spaceTitle");
		String projectId = (String) pageInfo.get("project");
		if (projectId != null && !"repo_root_as_project_name".equals(projectId) && !"".equals(projectId)) {
			ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
			if (trackerProject.isUnresolvable()) {
				return null;
			}
			page.projectName = trackerProject.getName();
		}
		if ("_modules".equals(page.space)) {
			page.urlHash = PortalService
					.getPortal()
					.createModuleUrlHash(
							"repo_root_as_project_name".equals(projectId) || "".equals(projectId) ? null : projectId,
									page.id, null);
			page.iconUrl = "/cydevia/ria/images/topicIconsSmall/document.png";
		} else {
			page.urlHash = PortalService.getPortal().createProjectWikiUrlHash(
					"repo_root_as_project_name".equals(projectId) || "".equals(projectId) ? null : projectId,
							getSpace((String) pageInfo.get("space")), page.id, trackerService.getDataService().getCurrentBaselineRevision(), null);
			page.iconUrl = "/cydevia/ria/images/topicIconsSmall/wiki1.png";
		}
		page.name = (String) pageInfo.get("titleOrName");
		page.created = (Date) pageInfo.get("created");
		page.updated = (Date) pageInfo.get("updated");
		if (pageInfo.get("updated") != null) {
			page.updatedAgo = DateTimeUtils.getDifferenceTime((Date) pageInfo.get("updated"), new Date());
		}
		String author = (String) pageInfo.get("author");
		if (author != null) {
			ITrackerUser authorrUser = trackerService.getTrackerUser(author);

			UserTransformer authorTr = new UserTransformer(authorrUser);
			page.author = (JSUser) authorTr.transformToJS(null, true, null, null, true, true, null);
		}
		String updatedBy = (String) pageInfo.get("updatedBy");
		if (updatedBy != null) {
			ITrackerUser apdatedByUser = trackerService.getTrackerUser(updatedBy);
			UserTransformer updatedByTr = new UserTransformer(apdatedByUser);
			page.updatedBy = (JSUser) updatedByTr.transformToJS(null, true, null, null, true, true, null);
		}
		page.revision = (String) pageInfo.get("revision");
		return page;
	}

	/**
	 * The space comes from the module's container id, and the URL points into the project's wiki
	 * at the current baseline revision. hasDerived is true when at least one derived module
	 * exists. getUpdated must be non-null, since it feeds the relative-age text.
	 */
	private static WikiIndexDataNode transformModule(IModule module) {
		WikiIndexDataNode result = new WikiIndexDataNode();
		result.id = module.getId();
		result.projectName = module.getProject().getName();
		result.iconUrl = "/cydevia/ria/images/topicIconsSmall/document.png";
		result.urlHash = PortalService.getPortal().createProjectWikiUrlHash(module.getProject().getId(), getSpaceId(module), result.id,
				trackerService.getDataService().getCurrentBaselineRevision(), null);
		result.name = module.getTitleOrName();
		result.space = getSpaceId(module);
		result.spaceTitle = module.getFolder().getTitleOrName();
		result.created = module.getCreated();
		result.updatedAgo = DateTimeUtils.getDifferenceTime(module.getUpdated(), new Date());
		result.updated = module.getUpdated();
		if (module.getAuthor() != null) {
			UserTransformer authorTr = new UserTransformer(module.getAuthor());
			result.author = (JSUser) authorTr.transformToJS(null, true, null, null, true, true, null);
		}

		if (module.getUpdatedBy() != null) {
			UserTransformer updatedByTr = new UserTransformer(module.getUpdatedBy());
			result.updatedBy = (JSUser) updatedByTr.transformToJS(null, true, null, null, true, true, null);
		}

		result.isModule = true;
		result.hasDerived = !module.getDerivedModules().isEmpty();
		result.revision = module.getDataRevision();
		return result;
	}

	/**
	 * The finish time stands in as the "updated" value, both for the relative age and for date
	 * sorting. The URL hash is the encoded anchor part of the test run URL. isModule is false.
	 */
	private static WikiIndexDataNode transformTestRun(ITestRun testRun) {
		WikiIndexDataNode result = new WikiIndexDataNode();
		result.id = testRun.getId();
		result.projectName = testRun.getProject().getName();
		result.iconUrl = "/cydevia/ria/images/details/testruns.png";
		result.urlHash = PortalService.getPortal().createTestRunUrl(testRun.getProjectId(), testRun.getId(), null).getAnchorPart().toEncodedURL();
		result.name = testRun.getLabel();
		result.created = testRun.getCreated();
		result.updatedAgo = DateTimeUtils.getDifferenceTime(testRun.getFinishedOn(), new Date());
		result.updated = testRun.getFinishedOn();

		if (testRun.getAuthor() != null) {
			UserTransformer authorTr = new UserTransformer(testRun.getAuthor());
			result.author = (JSUser) authorTr.transformToJS(null, true, null, null, true, true, null);
		}
		result.isModule = false;
		result.revision = testRun.getDataRevision();
		return result;
	}

	/**
	 * Reads the space id from the object name of the module's container id. Without a container id
	 * the result is null, which getSpace elsewhere turns into "_default".
	 */
	private static String getSpaceId(IModule module) {
		ILocalId folderId = module.getLocalId().getContainerId();
		if (folderId == null) {
			return null;
		}
		return folderId.getObjectName();
	}
}
