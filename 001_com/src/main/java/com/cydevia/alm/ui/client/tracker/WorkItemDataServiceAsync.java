/*
 * Client-side half of the GWT RPC pair for WorkItemDataService:
 * GWT.create(WorkItemDataService.class) returns a proxy implementing this interface. Each method
 * has the sync method's name and parameter types in the same order, plus a last AsyncCallback
 * typed with the sync return type, with primitives boxed. GWT matches the two by name and
 * parameter types, not by parameter names or declaration order. Every call returns at once and the
 * result or failure arrives later on the callback, so code after a call must not assume the server
 * has already run.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.shared.tracker.linking.LinkPanel;
import com.cydevia.alm.shared.tracker.linking.LinkingModel;
import com.cydevia.alm.tracker.web.internal.shared.ColumnsConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSDuplicateAction;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.LivePlanFlashData;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSTimeMatrixWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TimeMatrixData;
import com.cydevia.alm.tracker.web.internal.shared.tree.TreeeditData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeNode;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.ui.shared.tracker.CreateWorkItemData;
import com.cydevia.alm.ui.shared.tracker.DuplicateConfiguration;
import com.cydevia.alm.ui.shared.tracker.FindWorkItemResult;
import com.cydevia.alm.ui.shared.tracker.JSExternallyLinkedWorkItemLoadResult;
import com.cydevia.alm.ui.shared.tracker.WorkitemTypesAndModules;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.BulkResultData;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.portal.shared.JSWorkReportData;
import com.cydevia.portal.shared.TableConfigData;
import com.cydevia.portal.shared.navigation.ExtParameterColumns;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Adding a method to WorkItemDataService without a twin here, or the reverse, makes GWT
 * compilation fail, so the two interfaces must change together.
 */
public interface WorkItemDataServiceAsync {

    /**
     * Twin of the seven-argument queryForTable. GWT picks which server overload to call from the
     * argument types, so passing three Strings before the field list selects the eight-argument
     * overload below instead.
     */
    void queryForTable(String projectId, String query, ArrayList<String> fields,
            boolean includeForceExcludedFields, int rowLimit, boolean loadLinkedObjects, IScope context,
            AsyncCallback<JSUIOTableData> callback);

    /**
     * Twin of the eight-argument queryForTable. Values are delivered by position, so the first,
     * second and third Strings land in the sync method's first, second and third String
     * parameters, whatever the names here say.
     */
    void queryForTable(String localProjectId, String queryProjectId, String query, ArrayList<String> fields,
            boolean includeForceExcludedFields, int rowLimit, boolean loadLinkedObjects, IScope context,
            AsyncCallback<JSUIOTableData> callback);

    void loadWorkitem(String projectId, String workitemId, ArrayList<String> requestedFields,
            boolean skipFieldsLoading, String baseLine, boolean loadLinkedObjects,
            IScope scope, AsyncCallback<JSWorkItem> callback);

    void loadWorkitemByID(String localProjectId, String queryProjectId, String id,
            ArrayList<String> requestedFields, boolean loadAll, String baseLine, IScope scope,
            AsyncCallback<JSWorkItem> callback);

    void getWorkItemURI(String localProjectId, String queryProjectId, String id,
            AsyncCallback<String> callback);

    void saveWorkItem(JSWorkItem jsWorkItem, ArrayList<String> fieldsToReturn,
            String baseLine, IScope iScope, boolean isFind, AsyncCallback<PostCommitActionResultShared<JSWorkItem>> callback);

    void getWorkitemTemplate(String projectId, String localName, String requestURI,
            ArrayList<String> fieldsToLoad, boolean loadStatuses, String baseLine,
            AsyncCallback<JSWorkItem> callback);

    void findAndLoadWorkitemByID(IScope context, String projectId, ArrayList<String> requestedFields,
            boolean skipFieldsLoading, String baseLine, AsyncCallback<FindWorkItemResult> callback);

    void getDuplicateWorkitemTemplate(String localProjectId, String requestURI, String sourceId,
            DuplicateConfiguration duplicateConfiguration, ArrayList<String> fieldsToLoad, String baseLine,
            AsyncCallback<JSWorkItem> callback);

    /**
     * The callback comes after baseLine, matching the three sync parameters of
     * getDuplicateWorkitemTemplate2 in order.
     */
    void getDuplicateWorkitemTemplate2(
      JSDuplicateAction duplicateAction,
      String projectId,
      String baseLine,
      AsyncCallback<JSWorkItem> callback);

    void loadEditorDataForTypeChange(
            String moduleId,
            JSEnumOption option,
            String baseLine,
            AsyncCallback<JSWorkItem> callback);

    /**
     * Ids go as a LinkedHashSet, keeping their order through serialization. The callback receives
     * a BulkEditData, the same type sent as the first argument.
     */
    void loadBulkData(BulkEditData data, LinkedHashSet<String> ids, JSEnumOption enumOption, String baseLine,
            boolean continueToMultieditorEnabled, AsyncCallback<BulkEditData> callback);

    void saveBulkEdit(LinkedHashSet<String> workItemIds, JSWorkItem jsWorkItem,
            LinkedHashMap<String, String> revertMap, boolean enableJobsOptimization, boolean doUpdateSuspects,
            AsyncCallback<BulkResultData> callback);

    /**
     * The callback's parameter name has no effect. Only its last position and its type argument,
     * an ArrayList of IJSUIObject, matter to GWT.
     */
    void loadInstances(ArrayList<String> ids, ArrayList<String> fields, boolean loadAll, IScope scope,
            AsyncCallback<ArrayList<IJSUIObject>> asyncCallback);

    void getDataForTableCustomization(IScope context, AsyncCallback<TableConfigData> callback);

    void getCreateWorkItemData(IScope context, AsyncCallback<CreateWorkItemData> callback);

    void getProjectsWhereCanCreate(IScope context, AsyncCallback<ArrayList<JSProject>> callback);

    void getProjectsWhereCanCreateDocuments(IScope context, AsyncCallback<ArrayList<JSProject>> callback);

    void getWorkitemTypesAndModules(String pid, boolean loadRevisededStatuses, AsyncCallback<WorkitemTypesAndModules> callback);

    /**
     * The sync saveTableConfig returns a boxed Boolean, so onSuccess may receive null if the
     * server returns null; this differs from isAutoSuspectOn, whose primitive result is never
     * null.
     */
    void saveTableConfig(IScope context, ArrayList<JSTableColumn> columns,
            ArrayList<JSTableSortColumn> sortColumns, AsyncCallback<Boolean> callback);

    void getLivePlanFlashData(IScope scope, String planId, boolean isScheduled,
            AsyncCallback<LivePlanFlashData> callback);

    /**
     * Takes only a callback, since the sync updateLivePlan has no parameters.
     */
    void updateLivePlan(AsyncCallback<ReportData> callback);

    /**
     * A void server method gets an AsyncCallback of Void, whose onSuccess receives null. Both
     * Strings reach the sync doWatchWorkitem by position, first to first.
     */
    void doWatchWorkitem(String projectId, String workItemId, AsyncCallback<Void> callback);

    void stopWatchingWorkitem(String projectId, String workItemId, AsyncCallback<Void> callback);

    void queryForTreeEdit(IScope context, WITreeQuery query, ArrayList<String> columns,
            int row, boolean loadLinkedObjects, boolean isAutoLoadChildren, String baseline,
            AsyncCallback<JSUIOTableData> callback);

    void loadNodesDataForTreeEdit(LinkedHashSet<String> loadedExpandedGroups, ArrayList<String> columns,
            String baseline, AsyncCallback<ArrayList<IJSUIObject>> callback);

    void saveTreeEditWorkItems(IScope context, ArrayList<JSWorkItem> jsWorkItems,
            ArrayList<WITreeNode> removedNodes, ArrayList<String> columns, ArrayList<String> drawAsFacets,
            String baseline, boolean isRestartQuery, boolean loadLinkedObjects, String dataSource,
            AsyncCallback<TreeeditData> callback);

    void queryForTree(IScope context, WITreeQuery query, ArrayList<String> columns,
            ArrayList<String> drawAsFacetsColumns, int focusRow, boolean loadExpandedNodes,
            boolean abortOnExceedingMaxSize, boolean ignoreChildrenOfDocuments, String baseLine,
            AsyncCallback<WITreeData> callback);

    /**
     * Mirrors the sync loadChildren exactly, with six arguments in the same order followed by the
     * callback.
     */
    void loadChildren(
    		String parentId,
    		WITreeQuery query,
    		ArrayList<String> columns,
    		LinkedHashSet<String> loadedExpandedGroups,
    		int row,
    		IScope scope,
    		AsyncCallback<JSUIOTableData> callback);

	/**
	 * unvoteWorkitem and voteWorkitem take identical arguments, so only the method name decides
	 * which server call runs, and calling the wrong one still compiles.
	 */
	void unvoteWorkitem(String projectId, String name, AsyncCallback<Void> callback);

	void voteWorkitem(String projectId, String name, AsyncCallback<Void> callback);

	void getRevisionListByWI(String name, AsyncCallback<ArrayList<String>> callback);

	/**
	 * One of two loadExternallyLinkedWorkItems overloads here. An ArrayList of JSLinkedWorkItem
	 * selects this one, while a List of Strings selects the one further down, whose callback
	 * expects a Map.
	 */
	void loadExternallyLinkedWorkItems(ArrayList<JSLinkedWorkItem> linkedWorkItems,
			AsyncCallback<ArrayList<JSExternallyLinkedWorkItemLoadResult>> callback);
	void getWorkitemLinkRoles(String projectId, AsyncCallback<ArrayList<JSEnumOption>> callback);

	void getWorkReportData(IScope context, AsyncCallback<JSWorkReportData> callback);

	void canCreateWorkReport(IScope context, AsyncCallback<Boolean> callback);

	void deleteWorkReports(IScope context, ArrayList<String> reports,
			AsyncCallback<ArrayList<JSWorkReportData.JSReport>> callback);

	void getWorkReports(IScope context, AsyncCallback<ArrayList<JSWorkReportData.JSReport>> callback);

	void startWorkReport(IScope context, String reportType, boolean isLandscape,
			JSWorkReportData.JSWorkReportConfiguration configuration, AsyncCallback<String> callback);

	/**
	 * The int and boolean are sent by position into the sync saveTimeMatrix's int and boolean
	 * parameters. The callback gets TimeMatrixData, the same type loadMatrixData delivers.
	 */
	void saveTimeMatrix(
			ArrayList<JSTimeMatrixWorkItem> jsEffortWorkItems,
			ArrayList<String> columns,
			JSDateOnly date,
			int rowLimit,
			boolean loadLinkedObjects,
			String baseline,
			AsyncCallback<TimeMatrixData> callback);

	void loadMatrixData(
		IScope scope,
        String moduleId,
        JSDateOnly start,
        JSDateOnly end,
        boolean forceFullData,
        boolean includePrevIteration,
        boolean loadAssignees,
        String baseLine,
        AsyncCallback<TimeMatrixData> callback);

    void saveExternalHost(String contributeHost, String projectId, String name, AsyncCallback<Void> callback);

    /**
     * The callback is typed Map of String to String, so the client must be able to deserialize
     * whichever Map class the server sends.
     */
    void loadExternallyLinkedWorkItems(List<String> workItemIds, AsyncCallback<Map<String, String>> callback);

    void loadDataForFullTreeEdit(String queryProjectId, AsyncCallback<IJSUIObject> callback);

    void getAvailableColumnsAndConfigurations(String targetProjectId, IScope scope, AsyncCallback<ColumnsConfiguration> callback);

    void getTablePrintData(IScope context, String query, String targetProjectId, ArrayList<String> columns,
            AsyncCallback<String> callback);

    void getMultieditPrintData(IScope context, WITreeQuery query, ArrayList<String> columns, boolean isExpanded,
            int row, boolean ignoreChildrenOfDocuments, AsyncCallback<String> callback);

    void getTreePrintData(IScope context, WITreeQuery query, ArrayList<String> columns,
            AsyncCallback<String> callback);

    /**
     * The sync isAutoSuspectOn returns a primitive boolean, so the callback is typed Boolean and
     * on success always gets a non-null value.
     */
    void isAutoSuspectOn(IScope context, AsyncCallback<Boolean> callback);

    void duplicateWorkItems(String targetProjectId, String targetModuleName, String requestedURI,
            ArrayList<String> idsList, DuplicateConfiguration configuration,
            AsyncCallback<PostCommitActionResultShared<String>> callback);

    void getBulkDataWithWITypes(LinkedHashSet<String> workItemIds, AsyncCallback<BulkEditData> callback);

    void getLinkPanel(JSRevisionObjectId workitemId, JSEnumOption typeId, boolean isEditWiLink, String projectId,
                      String baseline, AsyncCallback<LinkPanel> callback);

    void getLinkPanelSaveData(ImmutableStrictList<LinkingModel.Link> links, AsyncCallback<List<JSLinkedWorkItem>> callback);

    /**
     * The callback keeps its required last position under a different name, and it receives null
     * on success because the sync saveLinkPanel is void.
     */
    void saveLinkPanel(LinkingModel linkingModel, AsyncCallback<Void> async);

    /**
     * Twin of the nine-argument queryForTableWithForcedColumns. Values map by position, so the int
     * here fills the sync rowLimit slot and the boolean fills loadLinkedObjects.
     */
    void queryForTableWithForcedColumns(String targetProjectId, String queryProjectId, String query,
            ArrayList<String> reqFields, int maxSize, boolean loadAll, IScope context,
            List<ExtParameterColumns.ColumnInfo> requestedColumns, List<ExtParameterSorting.ColumnInfo> requestedSorting,
            AsyncCallback<JSUIOTableData> callback);

    /**
     * Arguments map to the sync queryForTreeWithForcedColumns by position only. The int is the
     * sync focusRow, and the three booleans are, in order, loadExpandedNodes,
     * abortOnExceedingMaxSize and ignoreChildrenOfDocuments.
     */
    void queryForTreeWithForcedColumns(IScope context, WITreeQuery query, ArrayList<String> columns,
            ArrayList<String> draw, int maxSize, boolean isRestartQuery, boolean loadExpandedItems,
            boolean loadLinked, String revision,
            List<ExtParameterColumns.ColumnInfo> requestedColumns, List<ExtParameterSorting.ColumnInfo> requestedSorting,
            AsyncCallback<WITreeData> callback);

    void isWITypeDefinedInProject(@NotNull String typeId, @NotNull String projectId, @NotNull AsyncCallback<Boolean> callback);

    /**
     * Declared last here, although updateBulkJobResult sits mid-file in the sync interface. GWT
     * pairs methods by name and parameter types, so member order in either file does not matter.
     */
    void updateBulkJobResult(BulkResultData data, AsyncCallback<BulkResultData> callback);

}
