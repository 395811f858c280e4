/*
 * Parses URL hash strings into navigation contexts, resolves pages for a context, and builds hash
 * strings and EasyURL objects back from contexts, scopes and object ids. Parsing splits the hash
 * with the parser, then strips leading parts from one mutable list in a fixed order: baseline,
 * then project or group with an optional document or module path, then an administration marker.
 * Whatever is left becomes the page path. requestPage first tries the already loaded site and
 * otherwise fetches a site through the lazily created RPC service. The builders write parts in the
 * order parsing strips them, with the page path and query parameters added by the parser or
 * EasyURL.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.EasyURLPart;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortal;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.IShortcutProvider;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.NavigationContext;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Portal implements IPortal {
	/**
	 * Page path segments passed as the page part to the parser or EasyURL; PAGE_PATH_BROWSER holds
	 * two segments joined by a slash.
	 */
	public static final String PAGE_PATH_WORKITEMS = "workitems";
	public static final String PAGE_PATH_WIKI = "wiki";
	public static final String PAGE_PATH_HOME = "home";
	public static final String PAGE_PATH_DASHBOARD = "dashboard";
	public static final String PAGE_PATH_SEARCH = "search";
	public static final String PAGE_PATH_USERDASHBOARD = "mypolarion";
	public static final String PAGE_PATH_MODULES = "modules";
	public static final String PAGE_PATH_BUILDS = "builds";
	public static final String PAGE_PATH_BROWSER = "repository/browser";
	public static final String PAGE_PATH_TEST_RUN = "testrun";
	public static final String PAGE_PATH_PLAN = "plan";
	public static final String PAGE_PATH_MONITOR = "monitor";

	/**
	 * Space id that createUrlHash leaves out of wiki module links, so a module path
	 * modules/_default/X is written as wiki followed by X only.
	 */
	public static final String DEFAULT_SPACE = "_default";

	/**
	 * Used by getContext to split incoming hashes and by every builder returning a String hash
	 * except createUrlHashNew.
	 */
	protected URLHashParser parser;

	/**
	 * Optional, set through setShortcutProvider. While null, a shortcut hash never resolves to a
	 * page of the already loaded site, so requestPage falls through to the RPC request.
	 */
	private IShortcutProvider shorcutProvider;
	/**
	 * Created on the first getPortalService call and reused afterwards.
	 */
	private PortalDataServiceAsync portalService;

	public PortalDataServiceAsync getPortalService() {
		if (portalService == null) {
			// GWT.create builds the async RPC proxy, and CydeviaRPCRB.setTo is applied to it
			// before it is stored.
			portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT
					.create(PortalDataService.class));
		}
		return portalService;
	}

	/**
	 * The parser is called without null checks by getContext and the hash builders.
	 */
	public Portal(URLHashParser parser) {
		this.parser = parser;
	}

	public @NotNull
	NavigationContext getContext(String urlHash, String defaultUiRole,
			boolean defaultPdiFiltering) {
		List<String> pathParts = parser.parsePath(urlHash);
		Map parameters = parser.parseParameters(urlHash);

		// Must run before partsToPath because it removes the consumed context prefix from
		// pathParts in place. If parsePath yields project, P1, wiki, Home, only wiki and Home
		// remain, giving the page path "wiki/Home".
		PortalSiteContext context = getContext(pathParts, parameters,
				defaultUiRole, defaultPdiFiltering);
		String pagePath = partsToPath(pathParts);

		return new NavigationContext(context, pagePath, parameters);
	}

	/**
	 * Consumes parts only from the front of the list. Parts that match nothing stay in the list
	 * and become the page path.
	 */
	private @NotNull
	PortalSiteContext getContext(List<String> urlHashParts, Map parameters,
			String defaultUiRole, boolean defaultPdiFiltering) {
		// INFO Hat / filter / pdi
		String perspective = null;
		IScope scope = null;

		// Runs first, so a baseline pair is recognised only in front of the project or group part,
		// which is the order the builders write.
		String baseline = parseBaseline(urlHashParts);

		if (!urlHashParts.isEmpty()) {
			String firstPart = urlHashParts.get(0);

			// INFO Project
			if ("project".equals(firstPart)) {
				urlHashParts.remove(0);

				// A lone "project" with nothing after it is removed and leaves scope null, so the
				// empty group scope below is used.
				if (!urlHashParts.isEmpty()) {
					String projectId = urlHashParts.remove(0);

					// INFO HasPath
					if (!urlHashParts.isEmpty()) {
						// parseDSPath returns null when the next part is no path marker and leaves
						// that part for the page path; the project scope is then used.
						scope = parseDSPath(urlHashParts, projectId);
					}

					if (scope == null) {
						scope = new ProjectScope(projectId);
					}
				}
				// INFO Group
			} else if ("group".equals(firstPart) && urlHashParts.size() > 1) {
				urlHashParts.remove(0);
				scope = new ProjectGroupScope(urlHashParts.remove(0));
			}

			// Checked even without a project or group, so a hash starting with administration
			// selects that perspective with the empty group scope.
			if (!urlHashParts.isEmpty()) {
				String perspectivePart = urlHashParts.get(0);
				if ("administration".equals(perspectivePart)) {
					urlHashParts.remove(0);
					perspective = perspectivePart;
				}
			}
		}

		// Without a project or group, the scope is a group scope with an empty path. The
		// perspective defaults to "projects", which createUrlHash never writes back.
		if (scope == null) {
			scope = new ProjectGroupScope("");
		}
		if (perspective == null) {
			perspective = "projects";
		}

		// URL parameters override the caller defaults. "hat" replaces the UI role, and "filtering"
		// is true only for "yes" in any letter case, so any other value turns filtering off.
		// "shortcut" has no default.
		String uiRole = defaultUiRole;
		String shortcut = null;
		boolean isPDIFiltering = defaultPdiFiltering;

		if (parameters != null) {
			String urlRole = (String) parameters.get("hat");
			if (urlRole != null) {
				uiRole = urlRole;
			}

			String yesNoFiltering = (String) parameters.get("filtering");
			if (yesNoFiltering != null) {
				isPDIFiltering = yesNoToboolean(yesNoFiltering);
			}

			shortcut = (String) parameters.get("shortcut");
		}

		return new PortalSiteContext(isPDIFiltering, uiRole, perspective,
				shortcut, scope, baseline);
	}

	/**
	 * Matches only when "baseline" is the very first part and a value follows. A trailing lone
	 * "baseline" is not removed, and since it is neither a project nor a group marker, it ends up
	 * in the page path.
	 */
	private String parseBaseline(List<String> urlHashParts) {
		if (urlHashParts.isEmpty()) {
			return null;
		}

		String firstPart = urlHashParts.get(0);

		if ("baseline".equals(firstPart) && urlHashParts.size() > 1) {
			urlHashParts.remove(0);
			return urlHashParts.remove(0);
		}
		return null;
	}

	/**
	 * Takes off the type marker and the path only when a path follows. A bare "document" marker at
	 * the end is still taken off and null is returned, so the caller falls back to a project
	 * scope. The source_code flag is passed on; "source_code" is handled by the same branch as
	 * the document and folder markers.
	 */
	private IScope parseDSPath(List urlHashParts, String projectId) {
		String pathType = (String) urlHashParts.get(0);
		boolean isDocFolder = "doc_folder".equals(pathType);
		boolean isModFolder = "mod_folder".equals(pathType);
		boolean isSourceCode = "source_code".equals(pathType);

		if ("document".equals(pathType) || isDocFolder || isModFolder
				|| isSourceCode) {
			urlHashParts.remove(0);
			if (!urlHashParts.isEmpty()) {
				String docPath = (String) urlHashParts.remove(0);
				boolean isFolder = isDocFolder || isModFolder;
				return new DSPathScope(projectId, docPath, isFolder,
						isSourceCode);
			}
		}
		if ("module".equals(pathType)) {
			urlHashParts.remove(0);
			if (!urlHashParts.isEmpty()) {
				String modulePath = (String) urlHashParts.remove(0);
				// A module path is stored as a DS path under "modules/", the form isModulesPath
				// and createUrlHash recognise; module X becomes modules/X.
				return new DSPathScope(projectId, "modules/" + modulePath,
						false, false);
			}
		}
		return null;
	}

	/**
	 * Joins the parts with "/", so wiki and Home give "wiki/Home". An empty list returns null
	 * rather than an empty string, so a hash holding only a context prefix yields a null page
	 * path.
	 */
	public static String partsToPath(List pathParts) {
		String pagePath = null;
		boolean first = true;
		for (Iterator iter = pathParts.iterator(); iter.hasNext();) {
			String part = (String) iter.next();

			if (first) {
				pagePath = "";
				first = false;
			} else {
				pagePath += "/";
			}

			pagePath += part;
		}
		return pagePath;
	}

	@Override
	public void requestPage(final NavigationContext navigationContext,
			final IPortalSite actualSite, final RPCCallback<IPage> callback) {
		final PortalSiteContext siteContext = navigationContext.context;
		final String pagePath = navigationContext.pagePath;
		final Map parameters = navigationContext.parameters;

		// In a baseline, the revision parameter is dropped unless the view is "compare". This
		// changes the navigation context's own parameter map, which is also the map passed on to
		// the site and the RPC.
		if (siteContext.getBaseline() != null
				&& !"compare".equals(parameters.get("view"))) {
			parameters.remove("revision");
		}

		final String shortcutId = siteContext.getShortcutId();
		JSShortcutData shortcutData_ = null;
		// Shortcut data is looked up locally by id and current scope. It can move the context to
		// the shortcut's scope and perspective, and that adjusted context is both compared with
		// the loaded site and sent to the server.
		if ((shorcutProvider != null) && (shortcutId != null)) {
			shortcutData_ = shorcutProvider.getShortcutData(shortcutId,
					siteContext.getScope());
		}
		final JSShortcutData shortcutData = shortcutData_;

		PortalSiteContext siteContext_ = siteContext;
		if ((shortcutData != null) && (shortcutData.scope != null)) {
			siteContext_ = siteContext.getContextForScope(shortcutData.scope);
		}
		if ((shortcutData != null) && (shortcutData.perspective != null)) {
			siteContext_ = siteContext_
					.getContextForPerspective(shortcutData.perspective);
		}
		// The loaded site is reused only when the request is not forced and the site's context
		// equals the adjusted one. A plain hash asks the site for the page path, with the last
		// flag false for a null path or one starting with "wiki". A shortcut whose data was not
		// found locally gets no local page, and any null page falls through to the RPC.
		if (!navigationContext.forceRequestPage && actualSite != null
				&& actualSite.getContext().equals(siteContext_)) {
			IPage page = null;

			if (shortcutId == null) {
				page = actualSite
						.getPage(pagePath, parameters, null,
								((pagePath != null) && (pagePath
										.startsWith("wiki") == false)));
			} else if (shortcutData != null) {
				page = actualSite.getShortcutPage(shortcutData);
			}

			if (page != null) {
				callback.onSuccess(page);
				return;
			}
		}

		requestPage2(siteContext_, pagePath, parameters, callback);
	}

	/**
	 * Asks the server for the site of the context, passing the "revision" parameter. The page is
	 * chosen from server-supplied shortcut data if there is any, otherwise from the page path. If
	 * that gives null, the administration perspective falls back to the root folder's default
	 * page, customised with its own sub path and extended parameters, and other perspectives fall
	 * back to "home". The callback can still receive null when the fallback also finds nothing.
	 */
	private void requestPage2(final PortalSiteContext context,
			final String pagePath, final Map parameters,
			final RPCCallback<IPage> callback) {
		String revision = parameters != null ? (String) parameters
				.get("revision") : null;

		getPortalService().requestPortalSite(context, pagePath, revision,
				new RPCRegisteredCallback<PortalSite>() {
					@Override
					public void callback(PortalSite site) {
						JSShortcutData shortcutData = site
								.getShortcutData();
						// Cleared on the site right after it is read; the page choice below works
						// from the local copy.
						site.setShortcutData(null);

						IPage page;
						if (shortcutData == null) {
							page = site.getPage(pagePath, parameters, null,
									true);
						} else {
							page = site.getShortcutPage(shortcutData);
						}
						if (page == null) {
							if ("administration"
									.equals(context.getPerspective())) {
								page = site.getRootFolder()
										.getDefaultPage();
								if (page != null) {
									page = page.getCustomizedPage(
											page.getSubPath(), parameters,
											page.getExtendedParameters());
								}
							} else {
								page = site.getPage("home", parameters, null,
										true);
							}
						}
						callback.callback(page);
					}
				});
	}

	/**
	 * Always drops the perspective. Drops the scope too, unless the shortcut has no scope or its
	 * definitionScope is 2 or 4. The hash then carries only the shortcut parameter and no page
	 * path, while the baseline is kept.
	 */
	public String createShortcutUrlHash(PortalSiteContext context,
			JSShortcutData shortcut) {
		context = context.getContextForPerspective(null);
		if ((shortcut.scope != null) && (shortcut.definitionScope != 2)
				&& (shortcut.definitionScope != 4)) {
			context = context.getContextForScope(null);
		}
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("shortcut", shortcut.getID());
		return createUrlHash(context, null, parameters);
	}

	/**
	 * Single-parameter convenience; the LinkedHashMap keeps parameter order for assembly.
	 */
	@Override
	public String createUrlHash(PortalSiteContext context, String pagePath,
			String parameterName, String parameterValue) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(parameterName, parameterValue);
		return createUrlHash(context, pagePath, params);
	}

	/**
	 * Builds the same baseline, project or group, and perspective prefix as createUrlHash, but
	 * through EasyURLPart and toEncodedURL instead of the parser. It writes no document, module or
	 * folder parts from the scope, and the page path arrives as separate parts.
	 */
	public String createUrlHashNew(PortalSiteContext context,
			List<String> pagePathParts, Map<String, String> parameters) {
		EasyURLPart urlPart = EasyURL.createPart();
		String baseline = context != null ? context.getBaseline() : null;
		if (baseline != null) {
			urlPart.addPathPart("baseline");
			urlPart.addPathPart(baseline);
		}

		IScope scope = context != null ? context.getScope() : null;
		if (scope != null) {
			String projectGroupPath = scope.getProjectGroupPath();
			String projectId = scope.getProjectId();

			if (projectGroupPath != null && projectGroupPath.length() > 0) {
				if (!"".equals(projectGroupPath)) {
					urlPart.addPathPart("group");
					urlPart.addPathPart(projectGroupPath);
				}
			} else if (projectId != null) {
				urlPart.addPathPart("project");
				urlPart.addPathPart(projectId);
			}
		}

		String perspective = context != null ? context.getPerspective() : null;
		if (perspective != null && perspective.length() > 0
				&& !"projects".equals(perspective)) {
			urlPart.addPathPart(perspective);
		}

		urlPart.addPathPartsByList(pagePathParts);
		urlPart.setQueryParams(parameters);

		return urlPart.toEncodedURL();
	}

	@Override
	public String createUrlHashForBaseline(PortalSiteContext context,
			IPage page, String baselineRevision) {
		// Rebuilds the page's hash under another baseline from the page's full path and
		// parameters. Since the page path is set, createUrlHash writes no DS path from the scope.
		return createUrlHash(context.getContextForBaseline(baselineRevision),
				page.getFullPath(), page.getParameters());
	}

	/**
	 * For a project scope, the DS path is written only when pagePath is null; otherwise the page
	 * path takes its place. Module paths become mod_folder for folders or a wiki link otherwise,
	 * and other paths become doc_folder, source_code or document. Example: project P with a DS
	 * path reading modules/Spec/Req after removeSlashes and a null page gives parts project, P,
	 * wiki, Spec, Req.
	 */
	@Override
	public String createUrlHash(PortalSiteContext context, String pagePath,
			Map parameters) {
		String result = "";

		IScope scope = context != null ? context.getScope() : null;

		List parts = new ArrayList();

		String baseline = context != null ? context.getBaseline() : null;

		if (baseline != null) {
			parts.add("baseline");
			parts.add(baseline);
		}

		if (scope != null) {
			String projectGroupPath = scope.getProjectGroupPath();
			String projectId = scope.getProjectId();

			if (projectGroupPath != null && projectGroupPath.length() > 0) {
				if (!"".equals(projectGroupPath)) {
					parts.add("group");
				}
				parts.add(projectGroupPath);
			} else if (projectId != null) {
				parts.add("project");
				parts.add(projectId);

				String dspath = JSSharedUtil.removeSlashes(scope
						.getDSPath());

				if (pagePath == null && dspath != null && dspath.length() > 0) {
					if (isModulesPath(dspath)) {
						if (scope.isDSFolder()) {
							parts.add("mod_folder");
							parts.add(dspath);
						} else {
							parts.add("wiki");

							// Only a path with text after "modules" plus one character is split
							// into space and module. A module path not starting with "modules" is
							// written whole after wiki.
							if (dspath.startsWith("modules")
									&& (dspath.length() > "modules".length() + 1)) {
								dspath = dspath
										.substring("modules".length() + 1);
								// Without a further slash, the remainder is written as one part
								// and no space part is added.
								int slashIdx = dspath.indexOf('/');
								if (slashIdx >= 0) {
									String space = dspath
											.substring(0, slashIdx);
									String module = dspath
											.substring(slashIdx + 1);
									if (!DEFAULT_SPACE.equals(space)) {
										parts.add(space);
									}
									parts.add(module);
								} else {
									parts.add(dspath);
								}
							} else {
								parts.add(dspath);
							}
						}
					} else {
						if (scope.isDSFolder()) {
							parts.add("doc_folder");
						} else if (scope.isSourceCodeFolder()) {
							parts.add("source_code");
						} else {
							parts.add("document");
						}

						parts.add(dspath);
					}
				}
			}
		}

		// A null map is replaced, so the parser always receives a parameter map.
		if (parameters == null) {
			parameters = new LinkedHashMap();
		}

		// The perspective follows the scope parts, mirroring getContext, which parses only
		// "administration" there and defaults to "projects"; that is why "projects" is left out.
		String perspective = context != null ? context.getPerspective() : null;
		if (perspective != null && perspective.length() > 0
				&& !"projects".equals(perspective)) {
			parts.add(perspective);
		}

		result = parser.assemble(parts, pagePath, parameters);

		return result;
	}

	/**
	 * Pair used for the "filtering" parameter.
	 */
	public static String booleanToYesNoString(boolean value) {
		return value ? "yes" : "no";
	}

	/**
	 * Any value other than "yes" in any letter case reads as false, null included.
	 */
	public static boolean yesNoToboolean(String value) {
		return "yes".equalsIgnoreCase(value);
	}

	@Override
	public String createWorkItemUrlHash(String projectId, String wiId,
			String revision) {
		return createObjectUrlHash("workitem", projectId, wiId, revision);
	}

	@Override
	public String createPlanUrlHash(@NotNull String projectId,
			@NotNull String planId, @Nullable String revision) {
		return createObjectUrlHash(PAGE_PATH_PLAN, projectId, planId, revision);
	}

	/**
	 * The object type becomes the page path and the object id the "id" parameter, with "revision"
	 * added only when given. Example: plan X in project P gives parts project and P, page plan and
	 * parameter id=X.
	 */
	private String createObjectUrlHash(@NotNull String objectType,
			@NotNull String projectId, @NotNull String objectId,
			@Nullable String revision) {
		List parts = new ArrayList();
		parts.add("project");
		parts.add(projectId);

		Map parameters = new LinkedHashMap();
		parameters.put("id", objectId);
		if (revision != null) {
			parameters.put("revision", revision);
		}

		return parser.assemble(parts, objectType, parameters);
	}

	/**
	 * The module DS path is passed as the page path, so createUrlHash writes project and id
	 * followed by that path rather than a wiki link, and adds tab and selection.
	 */
	@Override
	public String createWorkItemInModuleMultieditHash(String projectId,
			String moduleDSPath, String wiId) {
		PortalSiteContext context = new PortalSiteContext(false, null,
				"projects", null, new DSPathScope(
						projectId, moduleDSPath, false, false), null);

		Map parameters = new LinkedHashMap();
		parameters.put("tab", "multiedit");
		parameters.put("selection", wiId);

		return createUrlHash(context, moduleDSPath, parameters);
	}

	/**
	 * Static, so it checks the path through the portal from PortalService.getPortal(). The segment
	 * after the last slash is returned only if that slash lies past "modules/". Example: for
	 * "modules/Spec/Req" the index is 8 and the last slash is at 12, so endIndex is 13 and the
	 * result is "Req". For "modules/Req" endIndex is 8, not above 8, so the result is null.
	 */
	public static String getModuleIdFromDSPath(String dsPath) {
		if (!PortalService.getPortal().isModulesPath(dsPath)) {
			return null;
		}
		int index = dsPath.indexOf(Portal.PAGE_PATH_MODULES)
				+ Portal.PAGE_PATH_MODULES.length() + 1;
		if (dsPath.length() > index) {
			int endIndex = dsPath.lastIndexOf('/') + 1;
			if (endIndex > index) {
				return dsPath.substring(endIndex);
			}
		}
		return null;
	}

	/**
	 * A given params map is filled in place with selection and revision, and a baseline discards
	 * the revision. A DS path without a space id falls back to a hash using the DS path as page
	 * path. Otherwise the page is wiki, then the space unless it is the default one, then the
	 * module id. These go as separate parts through createUrlHashNew when correctEncoding is set,
	 * and as one slash-joined page path through createUrlHash otherwise.
	 */
	@Override
	public String createWorkItemInModuleHash(String projectId,
			String moduleDSPath, JSObjectId wiId, String revision,
			Map<String, String> params, String baseline, boolean correctEncoding) {
		PortalSiteContext context = new PortalSiteContext(false, null,
				"projects", null, new DSPathScope(
						projectId, moduleDSPath, false, false), baseline);
		Map<String, String> parameters = params != null ? params
				: new LinkedHashMap();
		if (wiId != null) {
			parameters.put("selection", wiId.toNormalizedString(projectId));
		}
		if (baseline != null) {
			revision = null;
		}
		if (revision != null) {
			parameters.put("revision", revision);
		}

		String spaceId = WikiNavigationHelper.getSpaceIdFromDSPath(moduleDSPath);
		if (spaceId == null || spaceId.trim().length() == 0) {
			return createUrlHash(context, moduleDSPath, parameters);
		}

		String moduleId = getModuleIdFromDSPath(moduleDSPath);
		if (correctEncoding) {
			List<String> pagePathParts = new ArrayList<String>();
			pagePathParts.add(PAGE_PATH_WIKI);
			if (!WikiNavigationHelper.isDefaultSpace(spaceId)) {
				pagePathParts.add(spaceId);
			}
			pagePathParts.add(moduleId);
			return createUrlHashNew(context, pagePathParts, parameters);
		} else {

			if (WikiNavigationHelper.isDefaultSpace(spaceId)) {
				return createUrlHash(context, PAGE_PATH_WIKI
						+ "/" + moduleId, parameters);
			}

			return createUrlHash(context, PAGE_PATH_WIKI + "/"
					+ spaceId + "/" + moduleId, parameters);
		}
	}

	/**
	 * The baseline pair precedes the project pair, matching parseBaseline, and the selection is
	 * omitted when wiId is null.
	 */
	@Override
	public String createWorkItemUnderTableUrlHash(String projectId,
			String wiId, String baseline) {
		List parts = new ArrayList();

		if (baseline != null) {
			parts.add("baseline");
			parts.add(baseline);
		}

		parts.add("project");
		parts.add(projectId);

		Map parameters = new LinkedHashMap();
		if (wiId != null) {
			parameters.put("selection", wiId);
		}

		return parser.assemble(parts, PAGE_PATH_WORKITEMS, parameters);
	}

	/**
	 * tab is fixed to liveplan, and scale is added only when it has non-blank text.
	 */
	@Override
	public String createWorkItemUnderLPUrlHash(String projectId, String wiId,
			String scale) {
		List parts = new ArrayList();
		parts.add("project");
		parts.add(projectId);

		Map parameters = new LinkedHashMap();
		parameters.put("tab", "liveplan");
		parameters.put("selection", wiId);
		if ((scale != null) && (scale.trim().length() > 0))
			parameters.put("scale", scale);

		return parser.assemble(parts, PAGE_PATH_WORKITEMS, parameters);
	}

	/**
	 * A null projectId gives a work item table hash without a project part.
	 */
	@Override
	public String createTrackerTableUrlHash(String projectId,
			String resolution, String query, String personal, String sorting) {
		List parts = new ArrayList();
		if (projectId != null) {
			parts.add("project");
			parts.add(projectId);
		}

		Map parameters = createTrackeTablerUrlHashParameters(resolution, query,
				personal, sorting);

		return parser.assemble(parts, PAGE_PATH_WORKITEMS, parameters);
	}

	/**
	 * Same parameters as the hash variants, placed in the anchor of the full URL built by
	 * createUrl.
	 */
	@Override
	public EasyURL createTrackerTableUrl(String projectId, String resolution,
			String query, String personal, String sorting) {
		EasyURL result = createUrl(projectId);
		EasyURLPart anchorPart = result.getAnchorPart();
		anchorPart.addPathPart(PAGE_PATH_WORKITEMS);

		anchorPart.addQueryParams(createTrackeTablerUrlHashParameters(
				resolution, query, personal, sorting));
		return result;
	}

	/**
	 * Takes the baseline from BaselineHelper.getBaseline() and leaves the perspective null, which
	 * createUrlHash omits.
	 */
	@Override
	public String createTrackerTableUrlHash(IScope scope, String resolution,
			String query, String personal, String sorting) {
		PortalSiteContext context = new PortalSiteContext(false, null, null,
				null, scope, BaselineHelper.getBaseline());
		Map parameters = createTrackeTablerUrlHashParameters(resolution, query,
				personal, sorting);
		return createUrlHash(context, PAGE_PATH_WORKITEMS, parameters);
	}

	@Override
	public String createTrackerTableUrlHash(PortalSiteContext context,
			String resolution, String query, String personal, String sorting) {
		Map parameters = createTrackeTablerUrlHashParameters(resolution, query,
				personal, sorting);
		return createUrlHash(context, PAGE_PATH_WORKITEMS, parameters);
	}

	/**
	 * Only non-empty values are put, in the order resolution, query, personal, sorting, which the
	 * LinkedHashMap keeps for assembly.
	 */
	private Map createTrackeTablerUrlHashParameters(String resolution,
			String query, String personal, String sorting) {
		Map parameters = new LinkedHashMap();
		if ((resolution != null) && (resolution.length() > 0)) {
			parameters.put("resolution", resolution);
		}
		if ((query != null) && (query.length() > 0)) {
			parameters.put("query", query);
		}
		if ((personal != null) && (personal.length() > 0)) {
			parameters.put("personal", personal);
		}
		if ((sorting != null) && (sorting.length() > 0)) {
			parameters.put("sorting", sorting);
		}
		return parameters;
	}

	@Override
	public void setShortcutProvider(IShortcutProvider provider) {
		this.shorcutProvider = provider;
	}

	/**
	 * The path goes through removeSlashes and is appended after repository/browser. Because a page
	 * path is given, no DS path of the scope is written.
	 */
	@Override
	public String createBrowserPathRevisionsHash(IScope scope, String path) {
		Map parameters = new LinkedHashMap();
		parameters.put("tab", "revisionList");

		PortalSiteContext context = new PortalSiteContext(false, null,
				"projects", null, scope, null);

		return createUrlHash(context, PAGE_PATH_BROWSER + "/"
				+ JSSharedUtil.removeSlashes(path), parameters);
	}

	/**
	 * A null scope writes no project or group part, so the revision details hash is global.
	 */
	@Override
	public String createBrowserRevisionHash(String revision) {
		Map parameters = new LinkedHashMap();
		parameters.put("tab", "revisionDetails");
		parameters.put("rev", revision);

		PortalSiteContext context = new PortalSiteContext(false, null,
				"projects", null, null, null);

		return createUrlHash(context, PAGE_PATH_BROWSER, parameters);
	}

	@Override
	public String createBuildUnderTableUrlHash(String projectId, String buildId) {
		List parts = new ArrayList();
		parts.add("project");
		parts.add(projectId);

		Map parameters = new LinkedHashMap();
		parameters.put("selection", buildId);

		return parser.assemble(parts, PAGE_PATH_BUILDS, parameters);
	}

	/**
	 * True only when "documents" first occurs at index 0 or 1, so one leading character such as a
	 * slash is allowed. "/documents/x" is true, while "a/documents" (index 2) is false.
	 */
	@Override
	public boolean isLiveDocsPath(String dsPath) {
		if (dsPath == null) {
			return false;
		}
		int index = dsPath.indexOf("documents");

		if ((index != 0) && (index != 1)) {
			return false;
		}

		return true;
	}

	/**
	 * Same index rule as isLiveDocsPath, applied to the first occurrence of "modules".
	 */
	@Override
	public boolean isModulesPath(String dsPath) {
		if (dsPath == null) {
			return false;
		}
		int index = dsPath.indexOf("modules");

		if ((index != 0) && (index != 1)) {
			return false;
		}

		return true;
	}

	/**
	 * A folder scope is never a module scope, even under modules.
	 */
	@Override
	public boolean isModuleScope(IScope scope) {
		if (scope == null) {
			return false;
		}

		String dsPath = scope.getDSPath();

		if ((dsPath != null) && !scope.isDSFolder() && isModulesPath(dsPath)) {
			return true;
		}

		return false;
	}

	/**
	 * Additionally requires a non-empty space id taken from the DS path.
	 */
	@Override
	public boolean isNewModuleScope(IScope scope) {
		if (!isModuleScope(scope)) {
			return false;
		}
		String spaceId = WikiNavigationHelper.getSpaceIdFromDSPath(scope
				.getDSPath());
		if (spaceId == null || spaceId.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * No project part is written, so the wiki link is global. The default space is left out, and
	 * null parameters become an empty map.
	 */
	@Override
	public String createGlobalWikiUrlHash(String groupPath, String space,
			String page, String baseline, Map parameters) {
		List parts = new ArrayList();

		if (baseline != null) {
			parts.add("baseline");
			parts.add(baseline);
		}

		parts.add("wiki");
		if (!WikiNavigationHelper.isDefaultSpace(space)) {
			parts.add(space);
		}

		return parser.assemble(parts, page, parameters != null ? parameters
				: new LinkedHashMap());
	}

	/**
	 * Default-space home and dashboard pages, compared ignoring case, map to the dedicated home
	 * and dashboard pages and drop the caller's parameters. Every other page goes under wiki, with
	 * the space unless it is the default one.
	 */
	@Override
	public String createProjectWikiUrlHash(String projectId, String space,
			String page, String baseline, Map parameters) {
		List parts = new ArrayList();

		if (baseline != null) {
			parts.add("baseline");
			parts.add(baseline);
		}

		if (projectId != null) {
			parts.add("project");
			parts.add(projectId);
		}

		if (WikiNavigationHelper.isDefaultSpace(space)
				&& page.equalsIgnoreCase(PAGE_PATH_HOME)) {
			return parser.assemble(parts, PAGE_PATH_HOME,
					new LinkedHashMap<String, String>());
		}

		if (WikiNavigationHelper.isDefaultSpace(space)
				&& page.equalsIgnoreCase(PAGE_PATH_DASHBOARD)) {
			return parser.assemble(parts, PAGE_PATH_DASHBOARD,
					new LinkedHashMap<String, String>());
		}

		parts.add("wiki");
		if (!WikiNavigationHelper.isDefaultSpace(space)) {
			parts.add(space);
		}

		return parser.assemble(parts, page, parameters != null ? parameters
				: new LinkedHashMap());
	}

	/**
	 * The default space maps to the home page without parameters. Any other space links to its
	 * Home wiki page, given as path parts with a null page path.
	 */
	@Override
	public String createSpaceUrlHash(String projectId, String space,
			Map parameters) {
		List parts = new ArrayList();
		if (projectId != null) {
			parts.add("project");
			parts.add(projectId);
		}

		if (WikiNavigationHelper.isDefaultSpace(space)) {
			return parser.assemble(parts, PAGE_PATH_HOME,
					new LinkedHashMap<String, String>());
		} else {
			parts.add("wiki");
			parts.add(space);
			parts.add("Home");

			return parser.assemble(parts, null, parameters != null ? parameters
					: new LinkedHashMap());
		}
	}

	/**
	 * The module id is joined into the page path after "modules/", and tab is added only when
	 * given.
	 */
	@Override
	public String createModuleUrlHash(String projectId, String module,
			String tab) {
		List parts = new ArrayList();
		parts.add("project");
		parts.add(projectId);

		Map<String, String> parameters = new LinkedHashMap<String, String>();
		if (tab != null) {
			parameters.put("tab", tab);
		}

		return parser.assemble(parts, PAGE_PATH_MODULES + "/" + module,
				parameters);
	}

	/**
	 * Builds "/cydevia/" with "project/<id>" in the anchor part. A null project id leaves the
	 * anchor empty, giving a global URL.
	 */
	private EasyURL createUrl(String projectId) {
		EasyURL result = new EasyURL();
		result.addPathPart("cydevia");
		result.setFolder(true);

		if (projectId != null) {
			EasyURLPart anchorPart = result.getAnchorPart();
			anchorPart.addPathPart("project");
			anchorPart.addPathPart(projectId);
		}

		return result;
	}

	/**
	 * Only tab is put here; createTestRunUrl2 then leaves tab=overview out of the URL.
	 */
	@Override
	public EasyURL createTestRunUrl(String projectId, String id, String tab) {
		Map params = new HashMap<String, String>();
		if (tab != null) {
			params.put("tab", tab);
		}
		return createTestRunUrl2(projectId, id, params);
	}

	/**
	 * id is set first, then each parameter in the map's iteration order, except tab with the value
	 * overview, which is skipped.
	 */
	@Override
	public EasyURL createTestRunUrl2(String projectId, String id,
			Map parameters) {
		EasyURL result = createUrl(projectId);
		EasyURLPart anchorPart = result.getAnchorPart();
		anchorPart.addPathPart(PAGE_PATH_TEST_RUN);
		anchorPart.setQueryParam("id", id);

		if (parameters != null) {
			Iterator iterator = parameters.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = (String) parameters.get(key);
				if ("tab".equals(key) && "overview".equals(value)) {
					continue;
				}
				anchorPart.setQueryParam(key, value);
			}
		}
		return result;
	}

	/**
	 * Builds through the portal returned by PortalService.getPortal() rather than this instance.
	 */
	@Override
	public EasyURL createTestRunRecordsUrl(String projectId, String testRunId,
			String resultId, String revision) {
		Map params = new HashMap();
		params.put("tab", "records");
		params.put("result", resultId);
		if (revision != null) {
			params.put("revision", revision);
		}
		return PortalService.getPortal().createTestRunUrl2(projectId,
				testRunId, params);
	}

	@Override
	public @NotNull
	EasyURL createPlanUrl(@NotNull String projectId, @NotNull String id,
			@Nullable String tab) {
		EasyURL result = createUrl(projectId);
		EasyURLPart anchorPart = result.getAnchorPart();
		anchorPart.addPathPart(PAGE_PATH_PLAN);
		anchorPart.setQueryParam("id", id);
		if (tab != null) {
			anchorPart.setQueryParam("tab", tab);
		}
		return result;
	}

	@Override
	public EasyURL createMonitorUrl(String projectId) {
		EasyURL result = createUrl(projectId);
		EasyURLPart anchorPart = result.getAnchorPart();
		anchorPart.addPathPart(PAGE_PATH_MONITOR);
		return result;
	}

	/**
	 * Perspective and baseline are null. Because a page path is given, createUrlHash writes no DS
	 * path from the scope, and null parameters become an empty map.
	 */
	@Override
	public String createUserDashboardUrlHash(IScope scope, Map parameters) {
		PortalSiteContext context = new PortalSiteContext(false, null, null,
				null, scope, null);
		return createUrlHash(context, PAGE_PATH_USERDASHBOARD,
				parameters != null ? parameters : new LinkedHashMap());
	}

	/**
	 * Writes the baseline pair first, then the optional project pair, with search as the page;
	 * null parameters become an empty map.
	 */
	@Override
	public String createSiteSearchUrlHash(String projectId, String baseline,
			Map parameters) {
		List parts = new ArrayList();

		if (baseline != null) {
			parts.add("baseline");
			parts.add(baseline);
		}

		if (projectId != null) {
			parts.add("project");
			parts.add(projectId);
		}

		return parser.assemble(parts, PAGE_PATH_SEARCH,
				parameters != null ? parameters : new LinkedHashMap<String, String>());
	}
}
