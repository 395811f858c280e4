/*
 * Declares the synchronous side of a GWT RPC service for work items, covering tables, trees,
 * single items, bulk edits, reports, time matrices, links and votes. GWT pairs it with
 * WorkItemDataServiceAsync, which must hold one method of the same name for each method here, with
 * the same parameter types in the same order plus a trailing AsyncCallback. Browser code calls
 * only the async proxy, and a server class implements this interface. Every parameter and return
 * type crosses the wire, so each must be serializable by GWT RPC, and a server failure reaches the
 * client only through the callback's onFailure.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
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
 * The generated client proxy posts each call to the module base URL followed by this path, so the
 * servlet on the server must be mapped to the same name or every call fails.
 */
@RemoteServiceRelativePath("WorkItemDataService")
public interface WorkItemDataService extends RemoteService {

    /**
     * There are two queryForTable overloads, and GWT RPC tells them apart by their parameter
     * types. This seven-argument form needs its own seven-argument-plus-callback twin in the async
     * interface.
     */
    JSUIOTableData queryForTable(String projectId, String query, ArrayList<String> fields, boolean includeForceExcludedFields,
            int rowLimit, boolean loadLinkedObjects, IScope context);

    /**
     * loadWorkitem and loadWorkitemByID both return a JSWorkItem but take different arguments:
     * this one takes one project id, the next takes two project ids and puts its boolean before
     * the baseline. Field names go as a concrete ArrayList, so GWT needs a serializer for only
     * that one list class.
     */
    JSWorkItem loadWorkitem(String projectId, String workitemId, ArrayList<String> requestedFields,
            boolean skipFieldsLoading, String baseLine, boolean loadLinkedObjects, IScope scope);

    JSWorkItem loadWorkitemByID(String localProjectId, String queryProjectId, String id, ArrayList<String> requestedFields,
            boolean loadAll, String baseLine, IScope scope);

    String getWorkItemURI(String localProjectId, String queryProjectId, String id);

    @NotNull
    PostCommitActionResultShared<JSWorkItem> saveWorkItem(JSWorkItem jsWorkItem,
            ArrayList<String> fieldsToReturn, String baseLine, IScope iScope, boolean isFind);

    JSWorkItem getWorkitemTemplate(String projectId, String typeId, String requestURI, ArrayList<String> fieldsToLoad, boolean loadVoteStatus, String baseLine);

    FindWorkItemResult findAndLoadWorkitemByID(IScope context, String projectId, ArrayList<String> requestedFields,
            boolean skipFieldsLoading, String baseLine);

    JSWorkItem getDuplicateWorkitemTemplate(String localProjectId, String requestURI, String sourceId,
            DuplicateConfiguration duplicateConfiguration, ArrayList<String> fieldsToLoad, String baseLine);

    /**
     * A separate RPC, not an overload of getDuplicateWorkitemTemplate, because its name differs.
     * Its async twin is getDuplicateWorkitemTemplate2, with the callback placed after baseLine.
     */
    JSWorkItem getDuplicateWorkitemTemplate2(
      JSDuplicateAction duplicateAction,
      String projectId,
      String baseLine);

    JSWorkItem loadEditorDataForTypeChange(String moduleId, JSEnumOption option, String baseLine);

    /**
     * Ids arrive as a LinkedHashSet, which GWT serializes as that class, so their insertion order
     * and uniqueness survive the trip; adding the same id twice on the client sends one entry.
     */
    BulkEditData loadBulkData(BulkEditData data, LinkedHashSet<String> ids, JSEnumOption enumOption,
            String baseLine, boolean continueToMultieditorEnabled);

    /**
     * revertMap is a LinkedHashMap, so its entry order is kept across the call as well. The two
     * trailing booleans are matched by position, so swapping them at a call site changes the
     * request without a compile error.
     */
    BulkResultData saveBulkEdit(LinkedHashSet<String> workItemIds, JSWorkItem jsWorkItem,
            LinkedHashMap<String, String> revertMap, boolean enableJobsOptimization, boolean doUpdateSuspects);

    /**
     * Takes and returns the type that saveBulkEdit returns, so a result from saveBulkEdit can be
     * sent back as the argument here.
     */
    BulkResultData updateBulkJobResult(BulkResultData data);

    /**
     * IJSUIObject is an interface, so GWT must be able to serialize each concrete class the server
     * places in the returned list, or the call fails at runtime.
     */
    ArrayList<IJSUIObject> loadInstances(ArrayList<String> ids, ArrayList<String> fields, boolean loadAll, IScope scope);

    /**
     * The final modifier on an interface parameter is not part of the signature and binds neither
     * implementers nor callers.
     */
    TableConfigData getDataForTableCustomization(final IScope context);

    Boolean saveTableConfig(IScope context, ArrayList<JSTableColumn> columns, ArrayList<JSTableSortColumn> sortColumns);

    CreateWorkItemData getCreateWorkItemData(IScope context);

    ArrayList<JSProject> getProjectsWhereCanCreate(IScope context);

    ArrayList<JSProject> getProjectsWhereCanCreateDocuments(IScope context);

    WorkitemTypesAndModules getWorkitemTypesAndModules(String pid, boolean loadRevisededStatuses);

    ArrayList<JSEnumOption> getWorkitemLinkRoles(final String projectId);

    LivePlanFlashData getLivePlanFlashData(IScope scope, String planId, boolean isScheduled);

    /**
     * Takes no arguments, so the request carries nothing chosen by the caller, and its async twin
     * has only the callback.
     */
    ReportData updateLivePlan();

    JSWorkReportData getWorkReportData(IScope context);

    Boolean canCreateWorkReport(IScope context);

    ArrayList<JSWorkReportData.JSReport> deleteWorkReports(IScope context, ArrayList<String> reports);

    ArrayList<JSWorkReportData.JSReport> getWorkReports(IScope context);

    String startWorkReport(IScope context, String reportType, boolean isLandscape, JSWorkReportData.JSWorkReportConfiguration configuration);

    /**
     * A void method still answers the client: the async callback is typed Void and receives null
     * on success. Both parameters are Strings, so argument order at the call site is the only
     * thing tying each value to its meaning.
     */
    void doWatchWorkitem(String query, String projectId);

    void stopWatchingWorkitem(String query, String projectId);

    JSUIOTableData queryForTreeEdit(IScope context, WITreeQuery query, ArrayList<String> columns,
            int rowLimit, boolean loadLinkedObjects, boolean isAutoLoadChildren, String baseline);

    ArrayList<IJSUIObject> loadNodesDataForTreeEdit(LinkedHashSet<String> loadedExpandedGroups,
            ArrayList<String> columns, String baseline);

    TreeeditData saveTreeEditWorkItems(IScope context, ArrayList<JSWorkItem> jsWorkItems,
            ArrayList<WITreeNode> removedNodes, ArrayList<String> columns, ArrayList<String> drawAsFacetsColumns,
            String baseline, boolean isRestartQuery, boolean loadLinkedObjects, String dataSource);

    IJSUIObject loadDataForFullTreeEdit(String queryProjectId);

    WITreeData queryForTree(IScope context, WITreeQuery query, ArrayList<String> columns,
            ArrayList<String> drawAsFacetsColumns, int focusRow, boolean loadExpandedNodes,
            boolean abortOnExceedingMaxSize, boolean ignoreChildrenOfDocuments, String baseLine);

    WITreeData queryForTreeWithForcedColumns(IScope context, WITreeQuery query, ArrayList<String> columns,
            ArrayList<String> drawAsFacetsColumns, int focusRow, boolean loadExpandedNodes,
            boolean abortOnExceedingMaxSize, boolean ignoreChildrenOfDocuments, String baseLine,
            List<ExtParameterColumns.ColumnInfo> requestedColumns, List<ExtParameterSorting.ColumnInfo> requestedSorting);

    JSUIOTableData loadChildren(
                    final String parentId,
                    final WITreeQuery query,
                    final ArrayList<String> columns,
                    final LinkedHashSet<String> loadedExpandedGroups,
                    final int row,
                    final IScope scope);

    void unvoteWorkitem(String projectId, String workItemName);

    void voteWorkitem(String projectId, String workItemName);

    ArrayList<String> getRevisionListByWI(String name);

    void saveExternalHost(String contributeHost, String projectId, String workItemName);

    /**
     * The two loadExternallyLinkedWorkItems overloads compile side by side only because their
     * erased parameter types differ, ArrayList against List; if both took List, erasure would make
     * them clash. Their results differ too: a list of load results against a String-to-String Map.
     */
    ArrayList<JSExternallyLinkedWorkItemLoadResult> loadExternallyLinkedWorkItems(
            ArrayList<JSLinkedWorkItem> linkedWorkItems);

    /**
     * Map and List are interfaces, so GWT must hold serializers for whatever implementation the
     * server returns.
     */
    Map<String, String> loadExternallyLinkedWorkItems(List<String> workItemIds);

    TimeMatrixData loadMatrixData(
                    IScope context,
                    String moduleId,
                    JSDateOnly start,
                    JSDateOnly end,
                    boolean forceFullData,
                    boolean includePrevIteration,
                    boolean loadAssignees,
                    String baseLine);

    TimeMatrixData saveTimeMatrix(
                    ArrayList<JSTimeMatrixWorkItem> jsEffortWorkItems,
                    ArrayList<String> columns,
                    JSDateOnly date,
                    int maxRes,
                    boolean loadAssignees,
                    String baseLine);

    /**
     * The eight-argument queryForTable overload has one more leading String than the
     * seven-argument form. Because several adjacent arguments are Strings, a caller that shifts
     * one value by a place still compiles.
     */
    JSUIOTableData queryForTable(
            String queryProjectId,
            String moduleId,
            String query,
            ArrayList<String> fields,
            boolean includeForceExcludedFields,
            int rowLimit,
            boolean loadLinkedObjects,
            IScope context);

    /**
     * Compared with the eight-argument queryForTable, this form drops includeForceExcludedFields
     * and adds column and sorting lists of the nested ColumnInfo classes.
     */
    JSUIOTableData queryForTableWithForcedColumns(
            String queryProjectId,
            String moduleId,
            String query,
            ArrayList<String> fields,
            int rowLimit,
            boolean loadLinkedObjects,
            IScope context,
            List<ExtParameterColumns.ColumnInfo> dynamicColumns,
            List<ExtParameterSorting.ColumnInfo> dynamicSorting);


    ColumnsConfiguration getAvailableColumnsAndConfigurations(String targetProjectId, IScope scope);

    String getTablePrintData(IScope context, String query, String targetProjectId, ArrayList<String> columns);

    String getMultieditPrintData(IScope context, WITreeQuery query, ArrayList<String> columns,
            boolean isExpandedLoaded, int row, boolean ignoreChildrenOfDocuments);

    String getTreePrintData(IScope context, WITreeQuery query, ArrayList<String> columns);

    boolean isAutoSuspectOn(IScope context);

    @NotNull
    PostCommitActionResultShared<String> duplicateWorkItems(
            String targetProjectId,
            String targetModuleName,
            String requestedURI,
            ArrayList<String> idsList,
            DuplicateConfiguration configuration);

    BulkEditData getBulkDataWithWITypes(LinkedHashSet<String> workItemIds);

    LinkPanel getLinkPanel(JSRevisionObjectId workitemId, JSEnumOption typeId, boolean isEditWiLink, String projectId, String baseline);

    /**
     * ImmutableStrictList and LinkingModel.Link must both be GWT-serializable for this call to be
     * sent.
     */
    List<JSLinkedWorkItem> getLinkPanelSaveData(ImmutableStrictList<LinkingModel.Link> links);

    void saveLinkPanel(LinkingModel linkingModel);

    boolean isWITypeDefinedInProject(@NotNull String typeId, @NotNull String projectId);
}
