/*
 * Declares the page node of the portal navigation tree: an INode that also exposes its path,
 * subpath and full path, a String-to-String parameter map, a separate raw map of extended
 * parameters, shortcut data and a nullable space title. Most of the interface is a catalog of
 * string constants shared by implementers and callers; the only non-string constant is
 * DEFAULT_FILTERING. getCustomizedPage and getShortcutPage return pages of the same contract,
 * built either from an explicit subpath and parameter maps or from a JSShortcutData.
 * JSShortcutData holds an IPage and drops the SHORTCUT key when it persists its parameters.
 */
package com.cydevia.portal.shared.navigation;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is how the server side represents all pages of each provider in the portal navigation. <br>
 * Each page and folder can be edited by the administrator so they represent the "View" part of the
 * MVC model.
 */
public interface IPage extends INode {

	/**
	 * Constants in an interface are implicitly public, static and final, so they are compile-time
	 * literals read as IPage.NAME. Several literals below repeat, so code that compares only
	 * values cannot tell such constants apart.
	 */
	public static final String BASELINE = "baseline";

	public static final boolean DEFAULT_FILTERING = false;
	public static final String HAT_FILTERING = "filtering";
	
	/**
	 * the hat widget, not the hat page
	 */
	public static final String HAT = "hat";
	
	/**
	 * Parameter used in shortcut parameters to store current shortcut ID
	 */
	public static final String SHORTCUT = "shortcut";
	
	public static final String COMPACT_UI = "compact_ui";
	public static final String HIGH_CONTRAST = "high_contrast";

	public static final String ID = "id";
	public static final String SELECTION = "selection";
	public static final String TAB = "tab";
	public static final String QUERY = "query";
	public static final String QUERY2 = "query2";
	public static final String RESOLUTION = "resolution";
	public static final String PERSONAL = "personal";
	public static final String TABLE_MODE = "table_mode";
	public static final String LINK_ROLE = "link_role";
	public static final String TREE_DEPTH = "tree_depth";
	public static final String TREE_DIRECTION = "tree_direction";
	public static final String INCLUDE_COMMITS = "include_commits";
	public static final String FILTER_ALL_LEVELS = "filter_all_levels";
	public static final String REV_BY_CYDEVIA = "rev_by_cydevia";
	public static final String REV_QUERY = "rev_query";
	public static final String REV_PERSONAL = "rev_personal";
	public static final String REV_COUNT = "rev_count";
	public static final String ROW_MODE = "row_mode";
	public static final String COL_MODE = "col_mode";
	public static final String WI_TYPE = "wi_type";
	public static final String FORM_MODE = "form_mode";
	@NotNull
	public static final String TRACK_URL = "track_url";
	public static final String REVISION = "revision";
	public static final String REVISION2 = "revision2";

	/**
	 * These two values use camelCase, e.g. REPOSITORY_NAME is "repositoryName", so a value cannot
	 * be derived from its constant name.
	 */
	public static final String REPOSITORY_NAME = "repositoryName";
	public static final String DELETED_IN_HEAD = "deletedInHead";

	public static final String LANGUAGE = "language";

	/**
	 * The values drop the WIKI_ prefix of the names (WIKI_PAGE_TITLE is "pageTitle"), and
	 * WI_TOPIC's "workitems" reappears as MATRIX_MODE_WORKITEMS.
	 */
	@NotNull
	public static final String WIKI_PAGE_TITLE = "pageTitle";
	@NotNull
	public static final String WIKI_SPACE_TITLE = "spaceTitle";
	@NotNull
	public static final String WI_TOPIC = "workitems";

	public static final String SPACE = "space";
	public static final String MORE_DOCUMENTS = "moreDocuments";
	public static final String MORE_WIKI = "moreWiki";
	public static final String MORE_WORK_ITEMS = "moreWorkItems";
	public static final String MORE_TEST_RUNS = "moreTestRuns";
	public static final String MORE_ATTACHMENTS = "moreAttachments";
	public static final String MORE_RICHPAGES="moreRichpages";
    public static final String MORE_PLANS = "morePlans";
	
	public static final String EVERYWHERE = "everywhere";

	/**
	 * VIEW_HISTORY's "history" is the same literal as FORM_MODE_HISTORY, so a value of "history"
	 * alone does not say which was meant.
	 */
	public static final String VIEW = "view";
	public static final String VIEW_HISTORY = "history";
	public static final String VIEW_HISTORY_ONCE = "historyOnce";
	
	public static final String VIEW_COMPARE = "compare";
	public static final String VIEW_COMPARE_WI_VIEW = "wiView";
	public static final String VIEW_COMPARE_FIELDS_VIEW = "cfView";

	public static final String VIEW_COMPARE_MODULE = "compareModule";
	public static final String VIEW_COMPARE_TAB = "compareTab";
	public static final String VIEW_COMPARE_TAB_WI_OLD = "workItemsOld";
	/**
	 * VIEW_COMPARE_TAB_WI is "workItems" with a capital I, so String.equals tells it apart from
	 * WI_TOPIC's "workitems"; VIEW_COMPARE_TAB_WI_OLD adds an Old suffix.
	 */
	public static final String VIEW_COMPARE_TAB_WI = "workItems";
	public static final String VIEW_COMPARE_TAB_FIELDS = "fields";
	
	public static final String COLUMNS = "columns";
	public static final String SORTING = "sorting";
	
	public static final String TIME_POINT = "timePoint";
	public static final String SCALE = "scale";
	public static final String SCALE_TYPE_MONTH = "month";
	public static final String SCALE_TYPE_CUSTOM = "custom";
	public static final String SCALE_FROM = "scale_from";
	public static final String SCALE_TO = "scale_to";
	public static final String SCALE_YEAR = "scale_year";
	public static final String SCALE_MONTH = "scale_month";
	
	public static final String MY_WORKRECORDS = "my_wrs";
	public static final String ITEMS_WITH_WORKRECORDS = "wis_with_wrs";

	/**
	 * COL_PREFIX and FORM_FIELD_PREFIX end in "_", as does TIME_POINT_PREFIX below, so appending a
	 * name gives a single token; for example COL_PREFIX + "status" is "col_status".
	 */
	public static final String COL_PREFIX = "col_";
	public static final String FORM_FIELD_PREFIX = "form_field_";

	/**
	 * TAB_* values are mostly lower-case words, but TAB_TIME_MATRIX is "time_sheet" and
	 * TAB_VARIANTS_MATRIX is camelCase "variantsMatrix".
	 */
	public static final String TAB_HOME = "home";
	public static final String TAB_TABLE = "table";
	public static final String TAB_TREE = "tree";
	public static final String TAB_DOCUMENT = "document";
	public static final String TAB_MATRIX = "matrix";
	public static final String TAB_VARIANTS_MATRIX = "variantsMatrix";
	public static final String TAB_TIME_MATRIX = "time_sheet";
	public static final String TAB_LIVEPLAN = "liveplan";
	public static final String TAB_MULTIEDIT = "multiedit";
	public static final String TAB_ROADMAP = "roadmap";
	public static final String TAB_TREEEDIT = "treeedit";
	public static final String TAB_MULTIEDIT_MODULE = "multiedit_module";
	public static final String TAB_OVERVIEW = "overview";
	public static final String TAB_RECORDS = "records";
    public static final String TAB_PROPERTIES = "properties";
    public static final String TAB_EXECUTION = "execution";
	
	public static final String SIDEBAR = "sidebar";

	public static final String SIDEBAR_MERGE = "merge";
	public static final String SIDEBAR_TEST_RUN = "testrun";
	/**
	 * TEST_RUN_PATH refers to SIDEBAR_TEST_RUN, so both always hold "testrun" and editing that
	 * literal changes both.
	 */
	public static final String TEST_RUN_PATH = SIDEBAR_TEST_RUN;
	public static final String SIDEBAR_PRIORITIZATION = "prioritization";
	public static final String SIDEBAR_UNREFERENCED = "unreferenced";
	
	public static final String SIDEBAR_APPROVALS = "approvals";

	public static final String MY_APPROVALS = "myApprovals";
	public static final String SIDEBAR_VARIANTS = "variants";
	public static final String SIDEBAR_SIGNATURES = "signatures";
	/**
	 * WORKFLOW_STATUS and STATUS further down share the value "status".
	 */
	public static final String WORKFLOW_STATUS = "status";
	public static final String MY_SIGNATURES = "mySignatures";
	
	public static final String SIDEBAR_PLANNING = "planning";
	public static final String PLAN = "plan";
	public static final String RESULT = "result";

	/**
	 * RESOLUTION_ALL, PERSONAL_ALL, REV_COUNT_ALL, LINK_ROLE_ALL and TIME_POINT_ALL all hold
	 * "all", so only the constant name separates them.
	 */
	public static final String RESOLUTION_ALL = "all";
	public static final String RESOLUTION_RESOLVED = "resolved";
	public static final String RESOLUTION_UNRESOLVED = "unresolved";

	/**
	 * PERSONAL_AUTHOR is the one value in this group that ends in ":"; the others are complete
	 * words.
	 */
	public static final String PERSONAL_AUTHOR = "author:";
	public static final String PERSONAL_ALL = "all";
	public static final String PERSONAL_ASSIGNED = "assigned";
	public static final String PERSONAL_CREATED = "created";
	public static final String PERSONAL_AWAITING_APPROVAL = "awaiting_approval";
	public static final String PERSONAL_UNASSIGNED = "unassigned";

	/**
	 * The repository, project and updated groups reuse the assigned, created and awaiting_approval
	 * suffixes behind a prefix. The project group's base value is plain "project" rather than
	 * "project_all", and the updated group has no unassigned entry.
	 */
	public static final String PERSONAL_REPOSITORY_ALL = "repository_all";
	public static final String PERSONAL_REPOSITORY_ASSIGNED = "repository_assigned";
	public static final String PERSONAL_REPOSITORY_CREATED = "repository_created";
	public static final String PERSONAL_REPOSITORY_AWAITING_APPROVAL = "repository_awaiting_approval";
	public static final String PERSONAL_REPOSITORY_UNASSIGNED = "repository_unassigned";

	public static final String PERSONAL_PROJECT = "project";
	public static final String PERSONAL_PROJECT_ASSIGNED = "project_assigned";
	public static final String PERSONAL_PROJECT_CREATED = "project_created";
	public static final String PERSONAL_PROJECT_AWAITING_APPROVAL = "project_awaiting_approval";
	public static final String PERSONAL_PROJECT_UNASSIGNED = "project_unassigned";

	public static final String PERSONAL_UPDATED_ALL = "updated_all";
	public static final String PERSONAL_UPDATED_ASSIGNED = "updated_assigned";
	public static final String PERSONAL_UPDATED_CREATED = "updated_created";
	public static final String PERSONAL_UPDATED_AWAITING_APPROVAL = "updated_awaiting_approval";

	public static final String MODULE_DS_PATH = "module_ds_path";

	/**
	 * TREE and DOCUMENT equal TAB_TREE and TAB_DOCUMENT, and MODULE and DOCUMENT also equal
	 * IScope.MODULE and IScope.DOCUMENT.
	 */
	public static final String TREE = "tree";
	public static final String FLAT = "flat";
	public static final String MODULE = "module";
	public static final String DOCUMENT = "document";

	/**
	 * FORM_MODE_EDIT and PAGE_MODE_EDIT are both "edit".
	 */
	public static final String FORM_MODE_PREVIEW = "preview";
	public static final String FORM_MODE_EDIT = "edit";
	public static final String FORM_MODE_CREATE = "create";
	public static final String FORM_MODE_HISTORY = "history";

	public static final String EXECUTION_DATE = "executed";
	public static final String STATUS = "status";
	public static final String IS_TEMPLATE = "istemplate";
	
	public static final String MATRIX_MODE_WORKITEMS = "workitems";
	public static final String MATRIX_MODE_REVISIONS = "revisions";

	public static final String YES = "yes";
	public static final String NO = "no";
	
	public static final String REV_COUNT_ALL = "all";
	public static final String LINK_ROLE_ALL = "all";
	public static final String LINK_ROLE_PARENT = "parent";
	public static final String TREE_DIRECTION_IMPACT = "impact";
	public static final String TREE_DIRECTION_TRACEABILITY = "traceability";

	public static final String TIME_POINT_ALL = "all";
	public static final String TIME_POINT_CURRENT = "current";
	public static final String TIME_POINT_OPEN = "open";
	public static final String TIME_POINT_CLOSED = "closed";
	public static final String TIME_POINT_SCHEDULED = "scheduled";
	public static final String TIME_POINT_UNSCHEDULED = "unscheduled";
	
	/**
	 * TIME_POINT_PREFIX is upper-case with a trailing "_", unlike the lower-case TIME_POINT_*
	 * values above it.
	 */
	public static final String TIME_POINT_PREFIX = "TPID_";

	public static final String TIME_INTERVAL_LAST_WEEK = "interval_lastweek";
	public static final String TIME_INTERVAL_LAST_TWO_WEEKS = "interval_last2weeks";
	public static final String TIME_INTERVAL_LAST_MONTH = "interval_lastmonth";

	public static final String VERTICAL_LAYOUT = "query_panel_vertical_layout";
	public static final String HIDE_NAVIGATOR = "hide_navigator";

	/**
	 * Container component might set this page parameter to a callback function 
	 */
	public static final String DELEGATED_UI_CALLBACK_FUNCTION = "ui_callback";
	
	public static final String PAGE_MODE = "page_mode";
	public static final String PAGE_MODE_EDIT = "edit";

	boolean supportsSubPath();

	String getSubPath();

	/**
	 * JSShortcutData has a method of the same name that joins page path and subpath with "/"; this
	 * declaration itself fixes no format.
	 */
	String getFullPath();

	/**
	 * Parameters for this page for use in Portlet side.
	 * 
	 * @return Map String,String
	 */
	Map<String, String> getParameters();

	/**
	 * Special parameters that are evaluated on portlet side and thus cannot be modified on GUI
	 * side. They should be used for navigation purposes only.
	 * 
	 * @return
	 */
	Map getExtendedParameters();

	boolean isDiscardSubPathWhenScopeChange();

	/**
	 * Takes the subpath, parameters and extended parameters, the same three pieces a
	 * JSShortcutData stores. Unlike the raw Map from getExtendedParameters, the extended map here
	 * is typed to IExtendedParameter.
	 */
	IPage getCustomizedPage(String subPath, Map<String, String> parameters,
			Map<String, IExtendedParameter> extendedParameters);

	/**
	 * IPortalSite declares a method with the same signature.
	 */
	IPage getShortcutPage(JSShortcutData shortcut);

	JSShortcutData getShortcutData();

    /**
     * @param spaceTitle new space title
     */
    void setSpaceTitle(@Nullable String spaceTitle);

    /**
     * @return the space title. May be null
     */
    @Nullable
    String getSpaceTitle();

    void setParameters(@NotNull Map<String, String> parameters);

}
