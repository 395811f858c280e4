/*
 * Answers the tracker UI's remote calls for work items: table and tree queries, loading,
 * templates, duplication and saving of items, bulk edits, the time matrix, work reports, print
 * output and link panels. Nearly every method hands its arguments unchanged to a static provider
 * class and returns the provider's value. Value-returning calls go through a TransactionalExecuter
 * subclass, and void calls go through TransactionalExecuter.executeInTransaction. Saves are
 * layered: saveWorkItem and duplicateWorkItems run under PostCommitContextShared, signed saves run
 * under SignedContext, and providers that answer through an AsyncCallback pass their value back
 * through a one-element array. Externally linked items are loaded with per-user host credentials,
 * which saveExternalHost stores in UI customization data and loadExternalHost reads back. The link
 * panel methods work out which outgoing and incoming link roles may be offered, and saveLink
 * writes each requested link onto its source item.
 */
package com.cydevia.alm.ui.server.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.config.internal.TableConfigurations;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.shared.postcommit.PostCommitContextShared;
import com.cydevia.alm.shared.tracker.linking.LinkPanel;
import com.cydevia.alm.shared.tracker.linking.LinkRoleItem;
import com.cydevia.alm.shared.tracker.linking.LinkingModel;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.WorkItemDuplicateContext;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.model.IExternalWorkItemURI;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.TimeMatrixDataProvider;
import com.cydevia.alm.tracker.web.internal.server.TrackerTreeTableDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkReportDataProvider;
import com.cydevia.alm.tracker.web.internal.server.liveplan.LivePlanDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.ColumnsConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.JSDuplicateAction;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.LivePlanFlashData;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSTimeMatrixWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TimeMatrixData;
import com.cydevia.alm.tracker.web.internal.shared.tree.TreeeditData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeNode;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.server.CredentialsObfuscator;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.UserCredentials;
import com.cydevia.alm.ui.shared.customization.CustomizationValueMapStringUserCredentials;
import com.cydevia.alm.ui.shared.tracker.CreateWorkItemData;
import com.cydevia.alm.ui.shared.tracker.DuplicateConfiguration;
import com.cydevia.alm.ui.shared.tracker.FindWorkItemResult;
import com.cydevia.alm.ui.shared.tracker.JSExternallyLinkedWorkItemLoadResult;
import com.cydevia.alm.ui.shared.tracker.WorkitemTypesAndModules;
import com.cydevia.alm.ws.client.types.Property;
import com.cydevia.alm.ws.client.types.Text;
import com.cydevia.alm.ws.client.types.projects.Project;
import com.cydevia.alm.ws.client.types.projects.User;
import com.cydevia.alm.ws.client.types.tracker.EnumOption;
import com.cydevia.alm.ws.client.types.tracker.WorkItem;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.IUserCredentials;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.PObjectBulkDataProvider;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.BulkResultData;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.JSWorkReportData;
import com.cydevia.portal.shared.TableConfigData;
import com.cydevia.portal.shared.navigation.ExtParameterColumns;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.axis.AxisFault;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves the client-side WorkItemDataService over RPC. It has no instance fields: the tracker
 * service and the list of link-target fields are static, and per-user data lives in UI
 * customization storage.
 */
public class WorkItemDataServiceImpl extends RPCServlet implements WorkItemDataService {

    /**
     * Key under which each user's map of external host to login credentials is kept in UI
     * customization data. saveExternalHost writes it and loadExternalHost reads it.
     */
    private static final String EXTERNAL_SERVERS_CREDENTIALS = "externalServersCredentials"; //$NON-NLS-1$

    /**
     * Looked up once when the class is initialized and shared by every instance. It is used by the
     * external-link, link-panel, link-saving, type-check and auto-suspect methods below.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    /**
     * Shorter overload that forwards to the revision-aware overload below with a null revision.
     */
    @Override
    public JSUIOTableData queryForTable(final String query, final String sorting, final ArrayList<String> fieldIds, final boolean loadTableConfig, final int fullLoadCount, final boolean readOnly, final IScope scope) {
        return queryForTable(query, null, sorting, fieldIds, loadTableConfig, fullLoadCount, readOnly, scope);
    }

    @Override
    public JSUIOTableData queryForTable(final String query, final String revision, final String sorting, final ArrayList<String> fieldIds, final boolean loadTableConfig, final int fullLoadCount, final boolean readOnly, final IScope scope) {
        // execute() runs executeImpl and returns its value. The provider query therefore runs
        // through the TransactionalExecuter, and its result reaches the client unchanged. Most
        // methods in this class follow this same pattern.
        return new TransactionalExecuter<JSUIOTableData>() {

            @Override
            public JSUIOTableData executeImpl() {
                return WorkItemDataProvider.queryForTable(query, revision, sorting, fieldIds, fullLoadCount, readOnly, scope);
            }
        }.execute();
    }

    /**
     * Same as the table query above, but the explicit columns and sortingColumns lists are also
     * handed to the provider.
     */
    @Override
    public JSUIOTableData queryForTableWithForcedColumns(final String query, final String revision, final String sorting, final ArrayList<String> fieldIds, final int fullLoadCount, final boolean readOnly, final IScope scope, final List<ExtParameterColumns.ColumnInfo> columns, final List<ExtParameterSorting.ColumnInfo> sortingColumns) {
        return new TransactionalExecuter<JSUIOTableData>() {

            @Override
            public JSUIOTableData executeImpl() {
                return WorkItemDataProvider.queryForTableWithForcedColumns(query, revision, sorting, fieldIds, fullLoadCount, readOnly, scope, columns, sortingColumns);
            }
        }.execute();
    }

    @Override
    public JSWorkItem loadWorkitem(final String uri, final String revision, final ArrayList<String> fieldIds, final boolean readOnly, final String uiRole, final boolean processPDI, final IScope selectedScope) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            public JSWorkItem executeImpl() {
                // The provider's return value is cast to JSWorkItem, so for work item URIs it must
                // produce that type.
                return (JSWorkItem) WorkItemDataProvider.loadWorkitem(uri, revision, fieldIds, readOnly, uiRole, processPDI);
            }
        }.execute();
    }

    /**
     * Same load as loadWorkitem, but the item is addressed by project id plus work item id instead
     * of by URI.
     */
    @Override
    public JSWorkItem loadWorkitemByID(final String projectId, final String id, final String revision, final ArrayList<String> fieldIds, final boolean readOnly, final String uiRole, final IScope selectedScope) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            public JSWorkItem executeImpl() {
                return WorkItemDataProvider.loadWorkitemByID(projectId, id, revision, fieldIds, readOnly, uiRole);
            }
        }.execute();
    }

    /**
     * Turns a project id, work item id and revision into the item's URI string, with the lookup
     * run through the executer.
     */
    @Override
    public String getWorkItemURI(final String projectId, final String id, final String revision) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                return WorkItemDataProvider.getWorkItemURI(projectId, id, revision);
            }
        }.execute();
    }

    @Override
    @NotNull
    public PostCommitActionResultShared<JSWorkItem> saveWorkItem(final JSWorkItem wi, final ArrayList<String> fieldIds, final String uiRole, final IScope selectedScope, final boolean updateAnyway) {
        // Nesting order: the post-commit context is outermost, and its result object wraps the
        // saved item. The signed flag taken from wi is in effect inside it, and only then does the
        // duplicate-aware save run.
        return PostCommitContextShared.getInstance().execute(new RunnableWEx<JSWorkItem>() {
            @Override
            public JSWorkItem runWEx() throws Exception {
                return SignedContext.execute(wi.isSigned(), new RunnableWEx<JSWorkItem>() {
                    @Override
                    public JSWorkItem runWEx() throws Exception {
                        return saveWorkItemCheckDuplicate(wi, fieldIds, uiRole, selectedScope, updateAnyway);
                    }
                });
            }
        });
    }

    @SneakyThrows
    private JSWorkItem saveWorkItemCheckDuplicate(@NotNull JSWorkItem wi, ArrayList<String> fieldIds, String uiRole, IScope selectedScope, boolean updateAnyway) {
        // A one-element array lets the anonymous callback hand its result back. The provider is
        // expected to call the callback before returning; a failure reported through onFailure is
        // rethrown, and if the callback is never called, this method returns null.
        JSWorkItem[] result = new JSWorkItem[1];
        // When duplicateWIUri is set, the save runs inside a WorkItemDuplicateContext.
        // Try-with-resources closes that context whether the save returns or throws.
        if (wi.duplicateWIUri != null) {
            try (WorkItemDuplicateContext context = new WorkItemDuplicateContext()) {
                saveWorkItemInternal(wi, fieldIds, uiRole, selectedScope, updateAnyway, result);
            }
        } else {
            // Without a duplicateWIUri, the same save runs with no extra context around it.
            saveWorkItemInternal(wi, fieldIds, uiRole, selectedScope, updateAnyway, result);
        }
        return result[0];
    }

    /**
     * onFailure rethrows the reported failure, so it surfaces as an exception from the provider
     * call.
     */
    private void saveWorkItemInternal(@NotNull JSWorkItem wi, ArrayList<String> fieldIds, String uiRole, IScope selectedScope, boolean updateAnyway, JSWorkItem[] result) {
        // The provider reports the saved item through the callback rather than through a return
        // value. onSuccess stores it in result[0], the slot that saveWorkItemCheckDuplicate reads
        // after this call returns.
        WorkItemDataProvider.saveWorkItem(wi, fieldIds, uiRole, updateAnyway, new AsyncCallback<JSWorkItem>() {

            @Override
            public void onSuccess(JSWorkItem data) {
                result[0] = data;
            }

            @Override
            @SneakyThrows
            public void onFailure(Throwable caught) {
                // @SneakyThrows on this method allows rethrowing the Throwable even though
                // onFailure declares no checked exceptions.
                throw caught;
            }
        });
    }

    @Override
    public JSWorkItem getWorkitemTemplate(final String projectId, final String typeId, final String dsPath,
                                          final ArrayList<String> fieldIds, final boolean addPDI, final String uiRole) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            public JSWorkItem executeImpl() {
                // Asks the provider for a template work item of typeId in projectId, with dsPath,
                // addPDI and uiRole passed through and null for the provider's fifth argument.
                return WorkItemDataProvider.getWorkitemTemplate(projectId, typeId, dsPath, fieldIds, null, addPDI, uiRole);
            }
        }.execute();
    }

    @Override
    public FindWorkItemResult findAndLoadWorkitemByID(final IScope scope, final String id, final ArrayList<String> fieldIds, final boolean readOnly, final String uiRole) {
        return new TransactionalExecuter<FindWorkItemResult>() {

            @Override
            public FindWorkItemResult executeImpl() {
                // Searches for the id within a scope rather than within a fixed project, and
                // returns the provider's FindWorkItemResult as is.
                return WorkItemDataProvider.findAndLoadWorkitemByID(scope, id, fieldIds, readOnly, uiRole);
            }
        }.execute();
    }

    @Override
    public JSWorkItem getDuplicateWorkitemTemplate(final String projectId, final String typeId, final String uri, final DuplicateConfiguration duplicateConfiguration, final ArrayList<String> fieldIds, final String uiRole) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            @SneakyThrows
            public JSWorkItem executeImpl() {
                // The duplicate template is built while the WorkItemDuplicateContext is open, and
                // the context is closed before execute() returns.
                try (WorkItemDuplicateContext context = new WorkItemDuplicateContext()) {
                    return WorkItemDataProvider.getDuplicateWorkitemTemplate(projectId, typeId, uri, duplicateConfiguration, fieldIds, uiRole);
                }
            }
        }.execute();
    }

    @Override
    public JSWorkItem getDuplicateWorkitemTemplate2(final JSDuplicateAction action, final String uri, final String uiRole) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            public JSWorkItem executeImpl() {
                // A variant driven by a JSDuplicateAction. Unlike getDuplicateWorkitemTemplate, it
                // opens no WorkItemDuplicateContext here.
                return WorkItemDataProvider.getDuplicateWorkitemTemplate2(action, uri, uiRole);
            }
        }.execute();
    }

    @Override
    public JSWorkItem loadEditorDataForTypeChange(final String uri, final JSEnumOption type, final String uiRole) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            public JSWorkItem executeImpl() {
                // Rebuilds editor data for the existing item at uri as if its type were the given
                // option.
                return WorkItemDataProvider.loadEditorDataForTypeChange(uri, type, uiRole);
            }
        }.execute();
    }

    @Override
    public BulkEditData loadBulkData(final BulkEditData previousData, final LinkedHashSet<String> newUris, final JSEnumOption newType,
                                     final String uiRole, final boolean restricted) {
        return new TransactionalExecuter<BulkEditData>() {

            @Override
            public BulkEditData executeImpl() {
                // Bulk-edit data comes from PObjectBulkDataProvider, not from the work item
                // provider. previousData, the new URIs and the optional new type are combined
                // there.
                return PObjectBulkDataProvider.loadBulkData(previousData, newUris, newType, uiRole, restricted);
            }
        }.execute();
    }

    @Override
    public BulkResultData saveBulkEdit(final LinkedHashSet<String> uris, final JSWorkItem data, final LinkedHashMap<String, String> uriToRevision,
                                       final boolean saveAnyway, final boolean restricted) {
        // The signing context wraps the TransactionalExecuter, so the bulk save runs with
        // data.isSigned() in effect. The same data object carries the edited values for all uris.
        return SignedContext.execute(data.isSigned(), new RunnableWEx<BulkResultData>() {
            @Override
            public BulkResultData runWEx() throws Exception {
                return new TransactionalExecuter<BulkResultData>() {

                    @Override
                    public BulkResultData executeImpl() {
                        return PObjectBulkDataProvider.saveBulkEdit(uris, data, uriToRevision, saveAnyway, restricted);
                    }
                }.execute();
            }
        });
    }

    @Override
    public ArrayList<IJSUIObject> loadInstances(final ArrayList<String> uris, final ArrayList<String> fieldIds, final boolean readOnly, final IScope scope) {
        return new TransactionalExecuter<ArrayList<IJSUIObject>>() {

            @Override
            public ArrayList<IJSUIObject> executeImpl() {
                // Loads the listed URIs for a tree table through TrackerTreeTableDataProvider.
                return TrackerTreeTableDataProvider.loadInstances(uris, fieldIds, readOnly, scope);
            }
        }.execute();
    }

    @Override
    public TableConfigData getDataForTableCustomization(final IScope scope) {
        return new TransactionalExecuter<TableConfigData>() {

            @Override
            public TableConfigData executeImpl() {
                return WorkItemDataProvider.getDataForTableCustomization(scope);
            }
        }.execute();
    }

    @Override
    public CreateWorkItemData getCreateWorkItemData(final IScope scope) {
        return new TransactionalExecuter<CreateWorkItemData>() {

            @Override
            public CreateWorkItemData executeImpl() {
                // Starts from a fresh result that echoes the requested scope back to the client.
                CreateWorkItemData data = new CreateWorkItemData();
                data.scope = scope;
                ArrayList<JSEnumOption> types = WorkItemDataProvider.getWorkitemTypesForCreate(scope);
                // Creation is offered only when the provider lists at least one type for this
                // scope.
                data.canCreate = !types.isEmpty();
                // A scope derived from a module scope also disables creation. For example, types
                // [a, b] together with a derived module scope end with canCreate false.
                if (data.canCreate && ModulesDataProvider.getDerivedFromModuleScope(scope)) {
                    data.canCreate = false;
                }
                // The type list is exposed only when creation is allowed. Otherwise an empty list,
                // not null, is sent.
                if (data.canCreate) {
                    data.workItemTypes = types;
                } else {
                    data.workItemTypes = new ArrayList<JSEnumOption>();
                }
                return data;
            }
        }.execute();
    }

    @Override
    public ArrayList<JSProject> getProjectsWhereCanCreate(final IScope scope) {
        return new TransactionalExecuter<ArrayList<JSProject>>() {

            @Override
            public ArrayList<JSProject> executeImpl() {
                // Returns the projects in which the provider reports work items can be created for
                // this scope.
                return WorkItemDataProvider.getProjectsWhereCanCreateWorkItems(scope);
            }
        }.execute();
    }

    @Override
    public ArrayList<JSProject> getProjectsWhereCanCreateDocuments(final IScope scope) {
        return new TransactionalExecuter<ArrayList<JSProject>>() {

            @Override
            public ArrayList<JSProject> executeImpl() {
                // Same as the method above, but for documents.
                return WorkItemDataProvider.getProjectsWhereCanCreateDocuments(scope);
            }
        }.execute();
    }

    @Override
    public WorkitemTypesAndModules getWorkitemTypesAndModules(final String projectId, final boolean filterDerivedModules) {
        return new TransactionalExecuter<WorkitemTypesAndModules>() {

            @Override
            public WorkitemTypesAndModules executeImpl() {
                // filterDerivedModules is passed straight through, and the provider decides which
                // modules are left out.
                return WorkItemDataProvider.getWorkitemTypesAndModules(projectId, filterDerivedModules);
            }
        }.execute();
    }

    @Override
    public Boolean saveTableConfig(final IScope scope, final ArrayList<JSTableColumn> columns, final ArrayList<JSTableSortColumn> sortingColumns) {
        return new TransactionalExecuter<Boolean>() {

            @Override
            public Boolean executeImpl() {
                // Stores the column and sort choices for scope. The returned Boolean is the
                // provider's own answer.
                return WorkItemDataProvider.saveTableConfig(scope, columns, sortingColumns);
            }
        }.execute();
    }

    @Override
    public LivePlanFlashData getLivePlanFlashData(final IScope scope, final String query, final boolean inline) {
        return new TransactionalExecuter<LivePlanFlashData>() {

            @Override
            public LivePlanFlashData executeImpl() {
                // Live plan data for a scope and query, with inline passed through to the
                // provider.
                return LivePlanDataProvider.getLivePlanFlashData(scope, query, inline);
            }
        }.execute();
    }

    @Override
    public ReportData updateLivePlan() {
        // Unlike the methods around it, this calls the provider directly without a
        // TransactionalExecuter.
        return LivePlanDataProvider.updateLivePlan();
    }

    @Override
    public void doWatchWorkitem(final String uri, final String userId) {
        // Void operations use the static executeInTransaction with a Runnable instead of an
        // executer subclass, since there is no value to return.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                WorkItemDataProvider.doWatchWorkitem(uri, userId);
            }
        });
    }

    @Override
    public void stopWatchingWorkitem(final String uri, final String userId) {
        // Counterpart of doWatchWorkitem for the same uri and userId.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                WorkItemDataProvider.stopWatchingWorkitem(uri, userId);
            }
        });
    }

    @Override
    public JSUIOTableData queryForTreeEdit(final IScope scope, final WITreeQuery query, final ArrayList<String> fieldIds, final int fullLoadCount, final boolean displayTree, final boolean acceptSoftLimit, final String uiRole) {
        return new TransactionalExecuter<JSUIOTableData>() {

            @Override
            public JSUIOTableData executeImpl() {
                // Tree-edit query. fullLoadCount, displayTree and acceptSoftLimit are passed
                // through to the tree-table provider.
                return TrackerTreeTableDataProvider.queryForTreeEdit(scope, query, fieldIds, fullLoadCount, displayTree, acceptSoftLimit, uiRole);
            }
        }.execute();
    }

    @Override
    public ArrayList<IJSUIObject> loadNodesDataForTreeEdit(final LinkedHashSet<String> uris, final ArrayList<String> fieldIds, final String uiRole) {
        return new TransactionalExecuter<ArrayList<IJSUIObject>>() {

            @Override
            public ArrayList<IJSUIObject> executeImpl() {
                // Loads data for specific tree-edit nodes. The LinkedHashSet keeps the URIs in
                // insertion order with no duplicates.
                return TrackerTreeTableDataProvider.loadNodesDataForTreeEdit(uris, fieldIds, uiRole);
            }
        }.execute();
    }

    @Override
    public TreeeditData saveTreeEditWorkItems(final IScope scope, final ArrayList<JSWorkItem> workitems, final ArrayList<WITreeNode> modifiedStructure, final ArrayList<String> removedWIs, final ArrayList<String> fieldIds, final String moduleRevisionCheck, final boolean signed, final boolean updateAnyway, final String uiRole) {
        // The signed flag comes from the parameter, not from the work items. The provider reports
        // its result through a callback in the same way as for single-item saves.
        return SignedContext.execute(signed, new RunnableWEx<TreeeditData>() {

            @Override
            public TreeeditData runWEx() throws Exception {
                // Same callback hand-off as in saveWorkItemInternal: a failure reported through
                // onFailure is rethrown.
                final TreeeditData[] result = new TreeeditData[1];
                TrackerTreeTableDataProvider.saveTreeEditWorkItems(scope, workitems, modifiedStructure, removedWIs, moduleRevisionCheck, updateAnyway, new AsyncCallback<TreeeditData>() {

                    @Override
                    public void onSuccess(TreeeditData data) {
                        result[0] = data;
                    }

                    @Override
                    @SneakyThrows
                    public void onFailure(Throwable caught) {
                        throw caught;
                    }
                });
                // Null when the provider returns without calling onSuccess.
                return result[0];
            }

        });
    }

    @Override
    public WITreeData queryForTree(final IScope scope, final WITreeQuery query, final ArrayList<String> fieldIds, final ArrayList<String> noValueFieldIds, final int fullLoadCount, final boolean readOnly, final boolean displayTree, final boolean acceptSoftLimit, final String uiRole) {
        return new TransactionalExecuter<WITreeData>() {

            @Override
            public WITreeData executeImpl() {
                // Tree query without forced columns. noValueFieldIds is a separate list from
                // fieldIds and is passed through to the provider.
                return TrackerTreeTableDataProvider.queryWorkitems(scope, query, fieldIds, noValueFieldIds, fullLoadCount, readOnly, displayTree, acceptSoftLimit, uiRole);
            }
        }.execute();
    }

    @Override
    public WITreeData queryForTreeWithForcedColumns(final IScope scope, final WITreeQuery query, final ArrayList<String> fieldIds, final ArrayList<String> noValueFieldIds, final int fullLoadCount, final boolean readOnly, final boolean displayTree, final boolean acceptSoftLimit, final String uiRole, final List<ExtParameterColumns.ColumnInfo> columns, final List<ExtParameterSorting.ColumnInfo> sortingColumns) {
        return new TransactionalExecuter<WITreeData>() {

            @Override
            public WITreeData executeImpl() {
                // Same as queryForTree, but the explicit columns and sortingColumns lists are also
                // handed to the provider.
                return TrackerTreeTableDataProvider.queryWorkitemsWithForcedColumns(scope, query, fieldIds, noValueFieldIds, fullLoadCount, readOnly, displayTree, acceptSoftLimit, uiRole, columns, sortingColumns);
            }
        }.execute();
    }

    @Override
    public JSUIOTableData loadChildren(final String parentUri, final WITreeQuery query, final ArrayList<String> fieldIds, final LinkedHashSet<String> parentUris, final int fullLoadCount, final IScope scope) {
        return new TransactionalExecuter<JSUIOTableData>() {

            @Override
            public JSUIOTableData executeImpl() {
                // Loads the children of parentUri for an expanded tree node. parentUris and
                // fullLoadCount are passed through to the provider.
                return TrackerTreeTableDataProvider.loadChildren(parentUri, query, fieldIds, parentUris, fullLoadCount, scope);
            }
        }.execute();
    }

    @Override
    public void unvoteWorkitem(final String uri, final String userId) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                // Removes userId's vote from the item at uri.
                WorkItemDataProvider.unvoteWorkitem(uri, userId);
            }
        });
    }

    @Override
    public void voteWorkitem(final String uri, final String userId) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                // Adds userId's vote to the item at uri, the counterpart of unvoteWorkitem.
                WorkItemDataProvider.voteWorkitem(uri, userId);
            }
        });
    }

    @Override
    public ArrayList<String> getRevisionListByWI(final String uri) {
        return new TransactionalExecuter<ArrayList<String>>() {

            @Override
            public ArrayList<String> executeImpl() {
                // The provider's list is cast to ArrayList to match the RPC return type.
                return (ArrayList<String>) WorkItemDataProvider.getRevisionListByWI(uri);
            }
        }.execute();
    }

    @Override
    public void saveExternalHost(String host, String login, String password) {
        // Starts empty for a user who has no stored credentials yet.
        HashMap<String, UserCredentials> map = new HashMap<String, UserCredentials>();
        Object credentials = UICustomizationDataProvider.getUserDataValue(EXTERNAL_SERVERS_CREDENTIALS);
        if (credentials != null) {
            // An existing stored value is read back as a HashMap from host to credentials, and the
            // new entry is added to that map.
            map = (HashMap<String, UserCredentials>) credentials;
        }

        // There is one entry per host, so saving the same host again replaces its login and
        // password. The password is transformed by the credentials helper before it is kept, and
        // loadExternalHost reverses this with reconstructPassword.
        map.put(host, new UserCredentials(login, CredentialsObfuscator.obfuscatePassword(password)));
        // The whole map is written back under the same key, wrapped in the customization value
        // type used for a string-to-credentials map.
        UICustomizationDataProvider.setUserDataValue(EXTERNAL_SERVERS_CREDENTIALS, new CustomizationValueMapStringUserCredentials(map));
    }

    /**
     * Returns null, not an empty map, when the user has stored nothing. Otherwise it returns one
     * platform credentials object per host, with the literal "default" as the first constructor
     * argument and the password restored by reconstructPassword.
     */
    private Map<String, IUserCredentials> loadExternalHost() {
        Object credentials = UICustomizationDataProvider.getUserDataValue(EXTERNAL_SERVERS_CREDENTIALS);
        Map<String, IUserCredentials> hostCredentials = null;
        if (credentials != null) {
            hostCredentials = new HashMap<String, IUserCredentials>();
            HashMap<String, UserCredentials> hostUserCredentials = (HashMap<String, UserCredentials>) credentials;
            for (Map.Entry<String, UserCredentials> entry : hostUserCredentials.entrySet()) {
                hostCredentials.put(entry.getKey(),
                        new com.cydevia.platform.internal.security.UserCredentials("default", entry.getValue().getLoginId(), CredentialsObfuscator.reconstructPassword(entry.getValue().getPassword())));
            }
            return hostCredentials;
        }
        return hostCredentials;
    }

    @Override
    public ArrayList<JSExternallyLinkedWorkItemLoadResult> loadExternallyLinkedWorkItems(ArrayList<JSLinkedWorkItem> items) {
        ArrayList<JSExternallyLinkedWorkItemLoadResult> ret = new ArrayList<JSExternallyLinkedWorkItemLoadResult>();
        // The first pass converts every link URI. A malformed URI throws from the whole call
        // before any remote load starts.
        List<IExternalWorkItemURI> persistedItems = new ArrayList<IExternalWorkItemURI>(items.size());
        for (JSLinkedWorkItem item : items) {
            IExternalWorkItemURI uri;
            try {
                uri = trackerService.getExternalWorkItemURI(new URI(item.workitemURI));
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            persistedItems.add(uri);
        }

        // One batched load covers all URIs, with a fixed list of eight fields and this user's
        // stored host credentials, which are null if the user saved none.
        List<ITrackerService.IExternallyLinkedWorkItem> wis = trackerService.loadExternallyLinkedWorkItems(persistedItems, new String[] {
                "id", "title", "type", "project", "assignee", "status", "resolution", "severity" }, true, loadExternalHost()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

        // One result is added for each returned item, whether it loaded, failed or both.
        for (ITrackerService.IExternallyLinkedWorkItem extWI : wis) {
            WorkItem wi = extWI.getWorkItem();
            JSExternallyLinkedWorkItemLoadResult result = new JSExternallyLinkedWorkItemLoadResult();
            // The work item part is filled only when both the item and its project came back.
            // Otherwise result.workitem stays unset and only the error, if any, is reported.
            if (wi != null && wi.getProject() != null) {
                JSWorkItem jsWI = new JSWorkItem();
                jsWI.setId(wi.getId());
                jsWI.setTitle(wi.getTitle());
                jsWI.setType(convertWSEnumOption(extWI.getType()));
                JSProject jsProject = new JSProject();
                Project project = wi.getProject();
                jsProject.setId(project.getId());
                jsProject.setName(project.getName());
                // The project description is optional, so it is copied only when present.
                Text description = project.getDescription();
                if (description != null) {
                    jsProject.setDescription(description.getContent());
                }
                jsWI.setProject(jsProject);
                // Assignees always become a list, which is empty when the remote item has none.
                List<JSUser> jsAssignees = new ArrayList<JSUser>();
                if (wi.getAssignee() != null) {
                    for (User assignee1 : wi.getAssignee()) {
                        JSUser jsAssignee = new JSUser();
                        jsAssignee.setId(assignee1.getId());
                        jsAssignee.setName(assignee1.getName());
                        jsAssignees.add(jsAssignee);
                    }
                }
                jsWI.setValue("assignee", jsAssignees); //$NON-NLS-1$
                // Status, resolution and severity go through convertWSEnumOption, so a missing
                // option is stored as null.
                jsWI.setValue("status", convertWSEnumOption(extWI.getStatus())); //$NON-NLS-1$
                jsWI.setValue("resolution", convertWSEnumOption(extWI.getResolution())); //$NON-NLS-1$
                jsWI.setValue("severity", convertWSEnumOption(extWI.getSeverity())); //$NON-NLS-1$
                result.workitem = jsWI;
            }

            Exception error = extWI.getError();
            if (error != null) {
                // An AxisFault whose fault string contains the full class name of
                // AuthenticationFailedException becomes a localized mismatch message, and the
                // credentials button is shown. Any other AxisFault shows its raw fault string.
                if (error instanceof AxisFault) {
                    AxisFault wsError = ((AxisFault) error);
                    String wsErrorString = wsError.getFaultString();
                    if (wsErrorString != null && wsErrorString.contains(AuthenticationFailedException.class.getName())) {
                        result.error = Localization.getString("form.workitem.message.entriesNotMatch"); //$NON-NLS-1$
                        result.showCredentialsButton = true;
                    } else {
                        result.error = ((AxisFault) error).getFaultString();
                    }
                } else if (error instanceof NullPointerException) {
                    result.error = Localization.getString("form.workitem.message.noDataEntered"); //$NON-NLS-1$
                    result.showCredentialsButton = true;
                } else {
                    result.error = new StringBuilder().append("Unexpected error: ").append(error.getLocalizedMessage()).toString(); //$NON-NLS-1$
                    Logger.getLogger(this).error(result.error);
                }
            }
            ret.add(result);
        }

        return ret;
    }

    @Override
    public Map<String, String> loadExternallyLinkedWorkItems(List<String> externalLinksUrl) {
        Map<String, String> ret = new HashMap<String, String>();
        // Same URI conversion as the overload above: a malformed URL aborts the whole call.
        List<IExternalWorkItemURI> persistedItems = new ArrayList<IExternalWorkItemURI>(externalLinksUrl.size());
        for (String item : externalLinksUrl) {
            IExternalWorkItemURI uri;
            try {
                uri = trackerService.getExternalWorkItemURI(new URI(item));
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            persistedItems.add(uri);
        }

        List<ITrackerService.IExternallyLinkedWorkItem> wis = trackerService.loadExternallyLinkedWorkItems(persistedItems, new String[] {
                "id", "title", "type", "project", "assignee", "status", "resolution", "severity" }, true, loadExternalHost()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

        // i walks externalLinksUrl in step with the results, so each rendered entry is keyed by
        // the URL at the same position. This relies on the service returning one result per input,
        // in input order.
        int i = 0;
        for (ITrackerService.IExternallyLinkedWorkItem extWI : wis) {
            WorkItem wi = extWI.getWorkItem();
            // Items that failed to load, or came back without a project, get no map entry. i still
            // advances, so later items keep their pairing.
            if (wi != null && wi.getProject() != null) {
                // The linked item is built only so it can be rendered. The external URL and the
                // remote id are its only non-null arguments.
                JSLinkedWorkItem linkedWI = new JSLinkedWorkItem(null, externalLinksUrl.get(i), wi.getId(), null);
                JSWorkItem jsWI = new JSWorkItem();
                jsWI.setId(wi.getId());
                jsWI.setTitle(wi.getTitle());
                jsWI.setType(convertWSEnumOption(extWI.getType()));
                jsWI.setValue("status", convertWSEnumOption(extWI.getStatus())); //$NON-NLS-1$
                jsWI.setValue("resolution", convertWSEnumOption(extWI.getResolution())); //$NON-NLS-1$
                jsWI.setValue("severity", convertWSEnumOption(extWI.getSeverity())); //$NON-NLS-1$
                linkedWI.workitem = jsWI;
                // The map value is the HTML that renderIconIdTitleExternal writes into this
                // builder.
                IHTMLBuilder builder = new HTMLBuilder();
                linkedWI.renderIconIdTitleExternal(builder, true, true, true, true, null, null);
                ret.put(externalLinksUrl.get(i), builder.toString());
            }
            i++;
        }

        return ret;
    }

    /**
     * Maps a web-service enum option to the UI type, and null stays null. Of its properties, only
     * iconURL, description and color are read, and a later property with the same key overwrites
     * an earlier one. For example, properties [iconURL=/i.png, color=red] give a JSEnumOption with
     * icon /i.png, statusColor red and a null description.
     */
    private JSEnumOption convertWSEnumOption(EnumOption enumOption) {
        if (enumOption == null) {
            return null;
        }
        String iconURL = null;
        String desc = null;
        String statusColor = null;
        for (int i = 0; i < enumOption.getProperties().length; i++) {
            Property prop = enumOption.getProperties()[i];
            if ("iconURL".equals(prop.getKey())) {
                iconURL = prop.getValue();
            } else if ("description".equals(prop.getKey())) {
                desc = prop.getValue();
            } else if ("color".equals(prop.getKey())) {
                statusColor = prop.getValue();
            }
        }

        JSEnumOption ret = new JSEnumOption(enumOption.getId(), enumOption.getName(), iconURL);
        ret.description = desc;
        ret.statusColor = statusColor;
        return ret;
    }

    @Override
    public ArrayList<JSEnumOption> getWorkitemLinkRoles(final String projectId) {
        return new TransactionalExecuter<ArrayList<JSEnumOption>>() {

            @Override
            public ArrayList<JSEnumOption> executeImpl() {
                // Returns the link-role options of projectId for the client.
                return WorkItemDataProvider.getWorkitemLinkRoles(projectId);
            }
        }.execute();
    }

    @Override
    public JSWorkReportData getWorkReportData(final IScope scope) {
        return new TransactionalExecuter<JSWorkReportData>() {

            @Override
            public JSWorkReportData executeImpl() {
                // Work report data for scope, from WorkReportDataProvider.
                return WorkReportDataProvider.getWorkReportData(scope);
            }
        }.execute();
    }

    @Override
    public Boolean canCreateWorkReport(final IScope scope) {
        return new TransactionalExecuter<Boolean>() {

            @Override
            public Boolean executeImpl() {
                // The returned Boolean comes from WorkReportDataProvider for this scope.
                return WorkReportDataProvider.canCreateWorkReport(scope);
            }
        }.execute();
    }

    @Override
    public ArrayList<JSWorkReportData.JSReport> deleteWorkReports(final IScope scope, final ArrayList<String> fileNames) {
        return new TransactionalExecuter<ArrayList<JSWorkReportData.JSReport>>() {

            @Override
            public ArrayList<JSWorkReportData.JSReport> executeImpl() {
                // Deletes the named report files in scope, and returns the report list the
                // provider gives back.
                return WorkReportDataProvider.deleteWorkReports(scope, fileNames);
            }
        }.execute();
    }

    @Override
    public ArrayList<JSWorkReportData.JSReport> getWorkReports(final IScope scope) {
        return new TransactionalExecuter<ArrayList<JSWorkReportData.JSReport>>() {

            @Override
            public ArrayList<JSWorkReportData.JSReport> executeImpl() {
                // Lists the existing work reports for scope.
                return WorkReportDataProvider.getWorkReports(scope);
            }
        }.execute();
    }

    @Override
    public String startWorkReport(final IScope scope, final String fileName, final boolean overwrite, final JSWorkReportData.JSWorkReportConfiguration config) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                // Starts a report into fileName with the given configuration, with overwrite
                // passed through. The returned String is the provider's own value.
                return WorkReportDataProvider.startWorkReport(scope, fileName, overwrite, config);
            }
        }.execute();
    }

    @Override
    public TimeMatrixData saveTimeMatrix(final ArrayList<JSTimeMatrixWorkItem> modifiedWorkItems, final ArrayList<String> loadItemsUris,
                                         final JSDateOnly startDate, final int numberOfDays, final boolean showOnlyMyWorkRecords, final String uiRole) {
        // The save runs in its own transaction, which finishes before the reload below starts. If
        // the save throws, nothing is reloaded.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                TimeMatrixDataProvider.save(modifiedWorkItems);
            }
        });
        // A second, separate executer reloads loadItemsUris for the window that starts at
        // startDate and spans numberOfDays.
        return new TransactionalExecuter<TimeMatrixData>() {

            @Override
            public TimeMatrixData executeImpl() {
                return TimeMatrixDataProvider.loadAfterSave(loadItemsUris, startDate, numberOfDays, showOnlyMyWorkRecords, uiRole);
            }
        }.execute();
    }

    @Override
    public TimeMatrixData loadMatrixData(final IScope scope, final String query, final JSDateOnly startDate, final JSDateOnly endDate,
                                         final boolean showOnlyItemsWithWorkRecords, final boolean showOnlyMyWorkRecords, final boolean displayAnyway, final String uiRole) {
        return new TransactionalExecuter<TimeMatrixData>() {

            @Override
            public TimeMatrixData executeImpl() {
                // Loads the matrix for a query within scope between startDate and endDate. The
                // three display flags are passed through to the provider.
                return TimeMatrixDataProvider.loadMatrixData(scope, query, startDate, endDate, showOnlyItemsWithWorkRecords, showOnlyMyWorkRecords, displayAnyway, uiRole);
            }
        }.execute();
    }

    @Override
    public IJSUIObject loadDataForFullTreeEdit(final String uri) {
        return new TransactionalExecuter<IJSUIObject>() {

            @Override
            public IJSUIObject executeImpl() {
                // Loads the data for a full tree edit of the single object at uri.
                return TrackerTreeTableDataProvider.loadDataForFullTreeEdit(uri);
            }
        }.execute();
    }

    @Override
    public ColumnsConfiguration getAvailableColumnsAndConfigurations(final String prototype, final IScope scope) {
        return new TransactionalExecuter<ColumnsConfiguration>() {

            @Override
            public ColumnsConfiguration executeImpl() {
                // Reads the current user's saved table configurations for this scope through a
                // ReadOnlyTransactionImpl created here.
                TableConfigurations tableConfigurations = new ReadOnlyTransactionImpl().getUserConfiguration(null).workitems().tableConfigurations(new ScopeImpl(scope));
                Map<String, JSTableColumn> result = PObjectTableDataProvider.getAvailableColumns(prototype, scope);
                // The available columns come back as a map, and only its values are sent, in the
                // map's iteration order. The saved configuration names are sent alongside them.
                return new ColumnsConfiguration(new ArrayList<JSTableColumn>(result.values()), tableConfigurations.getConfigurationsNames().toArrayList());
            }
        }.execute();
    }

    @Override
    public String getMultieditPrintData(final IScope scope, final WITreeQuery query, final ArrayList<String> visibleFieldIds, final boolean isIE,
                                        final int browserVersion, final boolean outlineMode) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                // Builds printable output for a tree-edit query. isIE, browserVersion and
                // outlineMode are passed through to the provider.
                return TrackerTreeTableDataProvider.getMultieditPrintData(scope, query, visibleFieldIds, isIE, browserVersion, outlineMode);
            }
        }.execute();
    }

    @Override
    public String getTablePrintData(final IScope scope, final String query, final String sortingString, final ArrayList<String> visibleFieldIds) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                // Printable output for a flat table query sorted by sortingString.
                return TrackerTreeTableDataProvider.getTablePrintData(scope, query, sortingString, visibleFieldIds);
            }
        }.execute();
    }

    @Override
    public String getTreePrintData(final IScope scope, final WITreeQuery query, final ArrayList<String> visibleFieldIds) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                // Printable output for a tree query limited to the visible fields.
                return TrackerTreeTableDataProvider.getTreePrintData(scope, query, visibleFieldIds);
            }
        }.execute();
    }

    @Override
    public boolean isAutoSuspectOn(final IScope scope) {
        // Called without an executer: the scope is turned into a context id and the tracker
        // service answers directly.
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        return trackerService.isAutoSuspectOn(contextId);
    }

    @Override
    @NotNull
    public PostCommitActionResultShared<String> duplicateWorkItems(final String projectId, final String moduleDSPath, final String type,
                                                                   final ArrayList<String> wiUrisToDuplicate, final DuplicateConfiguration configuration) {
        // Runs under the post-commit context, as saveWorkItem does. The String inside the result
        // is either the provider's answer or an "error:" message from duplicateWorkItemsImpl.
        return PostCommitContextShared.getInstance().execute(new RunnableWEx<String>() {
            @Override
            public String runWEx() throws Exception {
                return WorkItemDataServiceImpl.this.duplicateWorkItemsImpl(projectId, moduleDSPath, type, wiUrisToDuplicate, configuration);
            }
        });
    }

    /**
     * Returns null when the provider does. A UserFriendlyRuntimeException is turned into the
     * returned string "error:" plus its message, so the client receives it as a value; for
     * example, the message "Type missing" gives "error:Type missing". Other runtime exceptions are
     * rethrown as they are, and checked ones are wrapped in RuntimeException.
     */
    @Nullable
    private String duplicateWorkItemsImpl(final String projectId, final String moduleDSPath, final String type, final ArrayList<String> wiUrisToDuplicate, final DuplicateConfiguration configuration) {
        String execution = null;
        try {
            execution = new TransactionalExecuter<String>() {

                @Override
                public String executeImpl() {
                    return WorkItemDataProvider.duplicateWorkItems(projectId, moduleDSPath, type, wiUrisToDuplicate, configuration);
                }
            }.execute();
        } catch (Exception e) {
            if (e instanceof UserFriendlyRuntimeException) {
                return new StringBuilder().append("error:").append(e.getMessage()).toString(); //$NON-NLS-1$
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
        return execution;
    }

    @Override
    public BulkEditData getBulkDataWithWITypes(final LinkedHashSet<String> uris) {
        return new TransactionalExecuter<BulkEditData>() {

            @Override
            public BulkEditData executeImpl() {
                // Bulk data for the given URIs together with their work item types.
                return PObjectBulkDataProvider.getBulkDataWithWITypes(uris);
            }
        }.execute();
    }

    @Override
    public LinkPanel getLinkPanel(final JSRevisionObjectId workItemId, final JSEnumOption type, final boolean readonly, final String moduleStructureRoleId, final String sourceProjectId) {
        return new TransactionalExecuter<LinkPanel>() {

            @Override
            public LinkPanel executeImpl() {
                // The whole panel is built inside doOutsideBaseline on the tracker's data service.
                return trackerService.getDataService().doOutsideBaseline(new RunnableWEx<LinkPanel>() {

                    @Override
                    public LinkPanel runWEx() throws Exception {
                        // The excluded role is the caller's moduleStructureRoleId. When that is
                        // null, it is the structure link role of the work item's module. If
                        // neither exists it stays null, and no role is excluded.
                        String excludedRoleId = moduleStructureRoleId;
                        if (moduleStructureRoleId == null) {
                            IWorkItem workItem = trackerService.getWorkItem(workItemId.getProjectId(), workItemId.getId());
                            excludedRoleId = getModuleStructureLinkRoleId(workItem);
                        }
                        ITrackerProject project = trackerService.getTrackerProject(workItemId.getProjectId());
                        List<ILinkRoleOpt> roleOptions = project.getWorkItemLinkRoleEnum().getAllOptions();
                        LinkPanel linkPanel = new LinkPanel();
                        linkPanel.setSourceProjectName(project.getName());
                        List<LinkRoleItem> roleItems = new ArrayList<LinkRoleItem>();

                        // Outgoing roles, with flag false, are offered only when the panel is
                        // editable and a type is known.
                        if (!readonly) {
                            List<JSLinkRoleOpt> allowedRolesFrom = type != null ? getAllowedRolesFrom(type.getId(), roleOptions) : Collections.<JSLinkRoleOpt> emptyList();
                            for (JSLinkRoleOpt role : allowedRolesFrom) {
                                if (!role.getId().equals(excludedRoleId)) {
                                    roleItems.add(new LinkRoleItem(role, false));
                                }
                            }
                        }

                        ITrackerProject scopeProject;
                        List<ILinkRoleOpt> scopeRoleOptions;
                        // Incoming roles are computed against sourceProjectId's project when that
                        // id is given and differs from the work item's project. Otherwise they use
                        // the work item's own project and the roles already read for it.
                        if (sourceProjectId != null && !workItemId.getProjectId().equals(sourceProjectId)) {
                            scopeProject = trackerService.getTrackerProject(sourceProjectId);
                            scopeRoleOptions = scopeProject.getWorkItemLinkRoleEnum().getAllOptions();
                        } else {
                            scopeProject = project;
                            scopeRoleOptions = roleOptions;
                        }
                        List<ITypeOpt> scopeTypeOptions = scopeProject.getWorkItemTypeEnum().getAllOptions();
                        // Incoming roles, with flag true, are added even when readonly, and a null
                        // type gives none. Outgoing entries always precede incoming ones in the
                        // list.
                        List<JSLinkRoleOpt> allowedRolesTo = type != null ? getAllowedRolesTo(type.getId(), scopeTypeOptions, scopeRoleOptions) : Collections.<JSLinkRoleOpt> emptyList();
                        for (JSLinkRoleOpt role : allowedRolesTo) {
                            // A role whose id equals the excluded id is dropped from both groups;
                            // for example, excludedRoleId r1 removes r1 everywhere.
                            if (!role.getId().equals(excludedRoleId)) {
                                roleItems.add(new LinkRoleItem(role, true));
                            }
                        }

                        linkPanel.setRoles(roleItems);
                        return linkPanel;
                    }
                });
            }
        }.execute();
    }

    /**
     * Keeps the project's roles whose allowed target types, for a source of this type, are not an
     * empty set. A null from isAllowedToTypes leaves allowedToTypes as the transformer set it, and
     * a returned set is copied into a LinkedHashSet. A role whose allowedToTypes ends up non-null
     * and empty is skipped.
     */
    private List<JSLinkRoleOpt> getAllowedRolesFrom(String type, List<ILinkRoleOpt> roles) {
        List<JSLinkRoleOpt> jsRoles = new ArrayList<JSLinkRoleOpt>();
        for (ILinkRoleOpt role : roles) {
            JSLinkRoleOpt jsRole = transformRoleToJS(role);
            Set<String> allowedToTypes = role.isAllowedToTypes(type);
            if (allowedToTypes != null) {
                jsRole.allowedToTypes = new LinkedHashSet<String>(allowedToTypes);
            }
            if (jsRole.allowedToTypes != null && jsRole.allowedToTypes.isEmpty()) {
                continue;
            }
            jsRoles.add(jsRole);
        }
        return jsRoles;
    }

    /**
     * For each role, allowedFromTypes collects the types for which isAllowed(candidateId, type)
     * holds. Roles not allowed from all types get that explicit list and are skipped when it is
     * empty. Roles allowed from all types get null, unless one of their rules is a same-type rule,
     * which sets the list to just {type}. For example, type t with options a and b, where
     * isAllowed holds only for b, gives {b}.
     */
    private List<JSLinkRoleOpt> getAllowedRolesTo(String type, List<ITypeOpt> typeOptions, List<ILinkRoleOpt> roleOptions) {
        List<JSLinkRoleOpt> jsRoles = new ArrayList<JSLinkRoleOpt>();
        for (ILinkRoleOpt roleOption : roleOptions) {
            JSLinkRoleOpt jsRole = transformRoleToJS(roleOption);
            if (!roleOption.isAllowedFromAll()) {
                jsRole.allowedFromTypes = new LinkedHashSet<String>();
                for (ITypeOpt typeOption : typeOptions) {
                    if (roleOption.isAllowed(typeOption.getId(), type)) {
                        jsRole.allowedFromTypes.add(typeOption.getId());
                    }
                }
            } else {
                jsRole.allowedFromTypes = null;
                if (roleOption.getRules() != null) {
                    for (ILinkRoleOpt.IRule rule : roleOption.getRules()) {
                        if (rule.isSameType()) {
                            jsRole.allowedFromTypes = new LinkedHashSet<String>();
                            jsRole.allowedFromTypes.add(type);
                        }
                    }
                }
            }
            if (jsRole.allowedFromTypes != null && jsRole.allowedFromTypes.isEmpty()) {
                continue;
            }
            jsRoles.add(jsRole);
        }
        return jsRoles;
    }

    /**
     * Callers write allowedToTypes and allowedFromTypes into the object returned by myClone, not
     * into the one that transformEnumValueToJS returned. Both casts require the transformer to
     * produce a JSLinkRoleOpt for link roles.
     */
    private JSLinkRoleOpt transformRoleToJS(ILinkRoleOpt role) {
        JSLinkRoleOpt jsRole = (JSLinkRoleOpt)AbstractTransformer.transformEnumValueToJS(role);
        jsRole = (JSLinkRoleOpt)jsRole.myClone();
        return jsRole;
    }

    /**
     * Field ids loaded for each link target in getLinkPanelSaveData. The static block below fills
     * it once when the class is initialized.
     */
    private static ArrayList<String> fieldsToLoad = new ArrayList<String>();
    static {
        fieldsToLoad.add("id"); //$NON-NLS-1$
        fieldsToLoad.add("title"); //$NON-NLS-1$
        fieldsToLoad.add("type"); //$NON-NLS-1$
        fieldsToLoad.add("project"); //$NON-NLS-1$
    }

    @Override
    public List<JSLinkedWorkItem> getLinkPanelSaveData(final ImmutableStrictList<LinkingModel.Link> links) {
        return new TransactionalExecuter<List<JSLinkedWorkItem>>() {

            @Override
            public List<JSLinkedWorkItem> executeImpl() {
                List<JSLinkedWorkItem> result = new ArrayList<JSLinkedWorkItem>();
                // The result keeps the order of the incoming links, one entry per link.
                for (LinkingModel.Link link : links) {
                    JSRevisionObjectId targetId = link.getTargetWorkItem().getId();
                    JSWorkItem targetWorkItem = null;
                    // Temporary ids are not looked up, so targetWorkItem stays null for them.
                    if (!targetId.getJSObjectId().isTemporary()) {
                        // Loads with no revision and readOnly false, limited to the fields in
                        // fieldsToLoad.
                        targetWorkItem = WorkItemDataProvider.loadWorkitemByID(targetId.getProjectId(), targetId.getId(), null, fieldsToLoad, false, null);
                    }
                    // The URI is derived from the object id for every target, whether temporary or
                    // not.
                    String targetUri = JSWorkItem.getSubteraURI(targetId.getJSObjectId());
                    JSLinkedWorkItem linkedWorkItem = new JSLinkedWorkItem(link.getRole(), targetUri, targetWorkItem, false, targetId.getRevision(), link.isBacklink());
                    if (targetId.getJSObjectId().isTemporary()) {
                        // For a temporary target, the id it carries is kept in enteredWIID, since
                        // there is no loaded item to hold it.
                        linkedWorkItem.enteredWIID = targetId.getId();
                    }
                    result.add(linkedWorkItem);
                }
                return result;
            }
        }.execute();
    }

    @Override
    public void saveLinkPanel(final LinkingModel model) {
        // An empty model returns before any executer is created.
        if (model.getLinks().isEmpty()) {
            return;
        }
        new TransactionalExecuter<Void>() {

            @Override
            public Void executeImpl() {
                JSRevisionObjectId sourceId = model.getSourceWorkItem().getId();
                // All links are written within one executer run. A UserFriendlyRuntimeException
                // from saveLink stops the loop at that link.
                for (LinkingModel.Link link : model.getLinks()) {
                    JSRevisionObjectId targetId = link.getTargetWorkItem().getId();
                    // A backlink is stored on the target, pointing back to the source, so saveLink
                    // serves both directions. For example, a backlink between source A and target
                    // B with role r calls saveLink(B, A, r).
                    if (link.isBacklink()) {
                        saveLink(targetId, sourceId, link.getRole().getId());
                    } else {
                        saveLink(sourceId, targetId, link.getRole().getId());
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Adds one link with roleId from source to target and saves the source item. The role option
     * is wrapped from the source project's link-role enumeration, not the target's.
     */
    private void saveLink(JSRevisionObjectId sourceId, JSRevisionObjectId targetId, String roleId) {
        IWorkItem sourceWorkItem = trackerService.getWorkItem(sourceId.getProjectId(), sourceId.getId());
        IWorkItem targetWorkItem = trackerService.getWorkItem(targetId.getProjectId(), targetId.getId());
        ITrackerProject sourceProject = trackerService.getTrackerProject(sourceId.getProjectId());
        ILinkRoleOpt role = sourceProject.getWorkItemLinkRoleEnum().wrapOption(roleId);
        sourceWorkItem.getLinkedWorkItemsStructsDirect();
        // Returns without saving when the source already has a direct link to the same target with
        // the same role id. For example, an existing link to W2 with role r1 makes a second
        // request for W2 and r1 a no-op, while role r2 is still added. An existing link without a
        // role compares as null, which never equals roleId.
        for (Object element : sourceWorkItem.getLinkedWorkItemsStructsDirect()) {
            ILinkedWorkItemStruct existingLink = (ILinkedWorkItemStruct) element;
            IWorkItem existingTarget = existingLink.getLinkedItem();
            String existingRoleId = existingLink.getLinkRole() != null ? existingLink.getLinkRole().getId() : null;
            if (targetWorkItem.equals(existingTarget) && roleId.equals(existingRoleId)) {
                return;
            }
        }
        // The module's structure link role cannot be created here. Asking for it throws a
        // localized UserFriendlyRuntimeException naming the source id, the role name and the
        // target id.
        String structureLinkRoleId = getModuleStructureLinkRoleId(sourceWorkItem);
        if (structureLinkRoleId != null && structureLinkRoleId.equals(roleId)) {
            throw new UserFriendlyRuntimeException(Localization.getString("linking.linkPanel.cannotCreateStructureLink", sourceWorkItem.getId(), role.getName(), targetWorkItem.getId())); //$NON-NLS-1$
        }
        // The new link carries the revision taken from targetId, and the item is saved right after
        // it is added.
        sourceWorkItem.addLinkedItem(targetWorkItem, role, targetId.getRevision(), false);
        sourceWorkItem.save();
    }

    /**
     * Returns the structure link role id of the module that holds the item. It returns null when
     * the item is unresolvable, has no module, or its module has no structure link role, and
     * getModule is not called on unresolvable items.
     */
    private String getModuleStructureLinkRoleId(IWorkItem sourceWorkItem) {
        IModule module = sourceWorkItem.isUnresolvable() ? null : sourceWorkItem.getModule();
        if (module != null) {
            ILinkRoleOpt structureLinkRole = module.getStructureLinkRole();
            return structureLinkRole != null ? structureLinkRole.getId() : null;
        } else {
            return null;
        }
    }

    /**
     * True only when the user may read the project and WorkItem instances in its context, and the
     * project's WorkItem type enumeration has an option whose id equals typeId. A project the user
     * cannot read gives false, the same answer as a missing type. The enumeration is scanned
     * linearly and the method runs without an executer.
     */
    @Override
    public boolean isWITypeDefinedInProject(@NotNull String projectId, @NotNull String typeId) {
        IProject project = trackerService.getProjectsService().getProject(projectId);
        boolean canRead = trackerService.getDataService().getPersistencePolicy().canReadInstances("WorkItem", project.getContextId()); //$NON-NLS-1$
        if (project.can().read() && canRead) {
            IEnumeration types = trackerService.getDataService().getEnumerationForKey("WorkItem", "type", project.getContextId()); //$NON-NLS-1$ //$NON-NLS-2$
            for (Object option : types.getAllOptions()) {
                IEnumOption opt = (IEnumOption) option;
                if (opt.getId().equals(typeId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public BulkResultData updateBulkJobResult(BulkResultData data) {
        // Delegates directly to the bulk provider without an executer, returning the updated job
        // result it produces.
        return PObjectBulkDataProvider.updateBulkJobResult(data);
    }
}
