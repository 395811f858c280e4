package com.cydevia.portal.shared.navigation;

import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.portal.shared.JSObjectId;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is an interface of the client-client-server facade (server side of portal). The concrete
 * class of that facade might be implemeted as a RPC servlet, direct Jave class or command. It
 * depends on actual clasloading context and client's implementation.<br>
 * <br>
 * Sometimes this facade is represented by a list of Java classes which have established logical
 * difference eg. CRUD logic, internationalisation logic, navigation logic, security logic etc. This
 * has led to a solution where the facade is just a set of wrappers of those logical services. In
 * result the interface is a sum of partial logical interfaces.
 */
public interface IPortal {

	/* catalog docs and modules folders citation */
	public static final String DOCUMENTS_DS_FOLDER = "documents";
	/**
	 * Folder name that isModulesPath and isModuleScope can be expected to compare against, next to
	 * DOCUMENTS_DS_FOLDER.
	 */
	public static final String MODULES_DS_FOLDER = "modules";
	
	/**
	 * Asynchronous: the page arrives through the callback, not a return value.
	 */
	void requestPage(NavigationContext context, IPortalSite site, RPCCallback<IPage> callback);

	void setShortcutProvider(IShortcutProvider shortcutProvider);
	
	/* URL builders trough PageMap */
	
	String createWorkItemUrlHash(String pageType, String workItemId, String revision);
    /**
     * Revision may be null, presumably meaning the current state of the plan.
     */
    String createPlanUrlHash(@NotNull String pageType, @NotNull String plandId, @Nullable String revision);
	String createWorkItemUnderTableUrlHash(String tableId, String workItemId, String table);
	String createWorkItemUnderLPUrlHash(String projectId, String workItemId, String plandId);
	String createWorkItemInModuleMultieditHash(String pageType, String workItemId, String moduleTabId);
	String createWorkItemInModuleHash(String pageType, String workItemId, JSObjectId pathObject,
			String templateId, Map<String, String> tablePreferences, String from, boolean isModule);
	EasyURL createTrackerTableUrl(String type, String query, String sorting, String columns,
			String tableId);
	String createTrackerTableUrlHash(String page, String query, String sorting, String columns,
			String tableId);
	/**
	 * Overloads differ only in how the target is located: page name, scope or site context.
	 */
	String createTrackerTableUrlHash(IScope scope, String query, String sorting, String columns,
			String tableId);
	String createTrackerTableUrlHash(PortalSiteContext context, String query, String sorting,
			String columns, String tableId);
	String createBrowserPathRevisionsHash(IScope scope, String path);
	String createBrowserRevisionHash(String revision);
	String createBuildUnderTableUrlHash(String buildId, String tableId);
    String createProjectWikiUrlHash(String projectId, String spaceId, String pageId, String rev, Map extendedParameters);

	String createSiteSearchUrlHash(String scope, String query, Map extendedParameters);
	
	String createGlobalWikiUrlHash(String spaceId, String pageId, String mode, String rev, Map extendedParameters);

    String createModuleUrlHash(String folderRelativePath, String locationID, String mainTabState);

	String createSpaceUrlHash(String subpath, String projectId, Map parameters);

    String createUserDashboardUrlHash(IScope scope, Map extendedParameters);

	String createUrlHashForBaseline(PortalSiteContext context, IPage page, String baselineId);

	/**
	 * extendedSubpath is passed as a separate piece of the hash next to path and subpath.
	 */
	String createUrlHash(PortalSiteContext context, String path, String subpath, String extendedSubpath);
	
	String createUrlHash(PortalSiteContext context, String path, Map parameters);
	
	EasyURL createTestRunUrl(String type, String testRunId, String testCaseId);
	EasyURL createTestRunUrl2(String type, String testRunId, Map<String, String> parameters);
	EasyURL createTestRunRecordsUrl(String type, String testRunId, String recordsType, String tab);

	@NotNull
    EasyURL createPlanUrl(@NotNull String projectId, @NotNull String planId, @Nullable String revision);

	EasyURL createMonitorUrl(String eventType);
	
	boolean isLiveDocsPath(String path);
	boolean isModulesPath(String path);
	boolean isModuleScope(IScope scope);
	boolean isNewModuleScope(IScope scope);

}
