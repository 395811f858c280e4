/*
 * Serves work item data to the web client on the server side. It turns stored work items into
 * JSWorkItem objects for preview or editing, builds templates for new and duplicated items, saves
 * client edits with their attachments, rich text, votes, watches and back links, and answers table
 * and picker queries. Each public callback variant runs its synchronous twin inside
 * TransactionalExecuter.executeInTransaction and hands the result to the callback. The
 * synchronized uniqueKeysForCreate collection links getWorkitemTemplate to saveWorkItem: building
 * a template registers a key, and creating the item consumes it. Layout, status filter and
 * read-only field data are attached after transformation through postProcessPDI.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.PDIPlaceHolder;
import com.cydevia.alm.portal.web.shared.layouts.sections.ExtensionSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceLayout;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.reports.server.ReportsPolicy;
import com.cydevia.alm.server.RpcDetailsImpl;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItem;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.config.internal.TableConfigurations;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.internal.WorkItemDuplicateContext;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.internal.model.AttachmentId;
import com.cydevia.alm.tracker.internal.model.IAttachmentId;
import com.cydevia.alm.tracker.internal.workitems.WorkItemAttachmentsDuplicator;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWithAttachments;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSDuplicateAction;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.TableConfig;
import com.cydevia.alm.tracker.web.server.transformer.AttachmentSaver;
import com.cydevia.alm.tracker.web.server.transformer.WorkflowObjectTransformer;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.server.forms.extensions.impl.FormExtensionsRegistry;
import com.cydevia.alm.ui.server.model.AllowedValuesServerLoader;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.alm.ui.shared.tracker.DuplicateConfiguration;
import com.cydevia.alm.ui.shared.tracker.FindWorkItemResult;
import com.cydevia.alm.ui.shared.tracker.WorkitemTypesAndModules;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.WorkItemTemplateCreateContext;
import com.cydevia.platform.internal.security.WorkItemTemplateModifyContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.server.AllowedValuesDataProvider;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSTimeOnly;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.LazyLoadedAllowedValues;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.TableConfigData;
import com.cydevia.portal.shared.navigation.ExtParameterColumns;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.net.URISyntaxException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static members. The platform services below are looked up once, when the class is
 * initialised, and are shared by every method and every request thread.
 */
public class WorkItemDataProvider {

    private static final Logger logger = Logger
            .getLogger(WorkItemDataProvider.class);

    /**
     * Used for raw instance access: loading by URI, object history, versioned instances,
     * enumerations and searches.
     */
    private static IDataService dataService = PlatformContext.getPlatform()
            .lookupService(IDataService.class);

    private static ITrackerService trackerService = PlatformContext
            .getPlatform().lookupService(ITrackerService.class);

    private static IProjectService projectService = PlatformContext
            .getPlatform().lookupService(IProjectService.class);

    private static IRepositoryService repositoryService = PlatformContext
            .getPlatform().lookupService(IRepositoryService.class);

    private static ISecurityService securityService = PlatformContext
            .getPlatform().lookupService(ISecurityService.class);

    private static IAdministrationPolicy administrationPolicy = PlatformContext
            .getPlatform().lookupService(IAdministrationPolicy.class);

    /**
     * Create keys that are still open. getWorkitemTemplate adds one per template,
     * handleCalledTwice removes it when the item is created, and failed creates put it back. A key
     * missing at save time means that template has already been used for a create, so the save is
     * refused. The collection is synchronized because requests run on several threads.
     */
    private static Collection uniqueKeysForCreate = Collections
            .synchronizedCollection(new ArrayList());

    /**
     * Read from a system property, with true passed as the fallback. When true, lookups by ID also
     * match the outlineNumber field, so a document outline number such as "3.2" can find an item.
     */
    private static final boolean allowLinkingWorkItemByOutlineNumber = ObjectHelper
            .getPBoolean(System
                    .getProperty("com.cydevia.tracker.allowLinkingWorkItemByOutlineNumber"), true);

    /**
     * Field list for addEditorCommentData, which transforms the comments field alone.
     */
    private static final List<String> COMMENT_ID_LIST = Arrays
            .asList(new String[] { "comments" });

    /**
     * Handed to compareUpdatedObject after a save, so differences in status and description
     * between what the client sent and what was reloaded are not reported.
     */
    private static List updateIgnoreFields = Arrays.asList(new String[] {
            "status", "description" });

    /**
     * If the client sent only these fields, the revision comparison after a save is skipped,
     * because on their own they do not call for a check of the data revision.
     */
    private static List revisionUpdateIgnoreFields = Arrays.asList(new String[] {
            "comments", "workRecords", "attachments", "watches", "votes"});

    /**
     * Reads and writes the "com.cydevia.tracker.tableSettings" configuration used by the work item
     * table.
     */
    private static IRepositoryConfigService configService = PlatformContext
            .getPlatform().lookupService(IRepositoryConfigService.class);

    /**
     * Callback form of getAllWorkitemTypes(String). The lookup runs inside a transaction and its
     * result goes straight to the callback. The other methods that take an IJSRPCCallback follow
     * the same pattern.
     */
    public static void getAllWorkitemTypes(final String porjectId,
            final IJSRPCCallback<List<JSEnumOption>> callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getAllWorkitemTypes(porjectId));
            }
        });
    }

    public static void getWorkitemTypesForCreate(final IScope scope,
            final IJSRPCCallback<List<JSEnumOption>> callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getWorkitemTypesForCreate(scope));
            }
        });
    }

    public static void getWorkitemLinkRoles(final String projectId,
            final IJSRPCCallback<List<JSEnumOption>> callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getWorkitemLinkRoles(projectId));
            }
        });
    }

    /**
     * Builds the list of revisions of the object with the given URI by walking its history from
     * the data service. Each history entry is cast to IWorkItem, so the URI has to name a work
     * item. A malformed URI prints its stack trace and produces an empty list instead of an
     * exception.
     */
    public static List getRevisionListByWI(String uri) {
        IPObjectList objectHistory = null;
        List result = new ArrayList();
        try {
            objectHistory = dataService.getObjectHistory(dataService
                    .getInstance(SubterraURI.getSubterraURI(uri)));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (objectHistory != null) {
            Iterator iter = objectHistory.iterator();
            while (iter.hasNext()) {
                IWorkItem wi = (IWorkItem) iter.next();
                result.add(wi.getRevision());
            }
            return result;
        }

        return result;
    }

    public static ArrayList<JSEnumOption> getWorkitemLinkRoles(
            String projectId) {
        // With a project ID the roles come from that project's context; with null they come from
        // the global context of the "default" repository.
        IContextId contextId = null;
        if (projectId != null) {
            contextId = projectService.getProject(projectId).getContextId();
        } else {
            contextId = ContextId.getGlobalContextId("default");
        }
        // The key "linkedWorkItems.LIST.role" selects the enumeration behind the role of the
        // WorkItem link list, resolved in the chosen context.
        IEnumeration enumeration = dataService
                .getEnumerationForKey(
                        "WorkItem",
                        "linkedWorkItems" + "." + "LIST" + "." + "role",
                        contextId);
        Collection availableOptions = enumeration.getAllOptions();
        return AbstractTransformer
                .transformEnumCollectionToJS(availableOptions);
    }

    /**
     * Adds the user's vote and saves the user object, which is where the vote is stored. A
     * malformed URI makes this a silent no-op, as it does in unvoteWorkitem, doWatchWorkitem and
     * stopWatchingWorkitem.
     */
    public static void voteWorkitem(String uri, String userId) {
        try {
            IWorkItem workItem = trackerService.getWorkItem(SubterraURI
                    .getSubterraURI(uri));
            ITrackerUser trackerUser = trackerService.getTrackerUser(userId);
            trackerUser.vote(workItem);
            trackerUser.save();
        } catch (URISyntaxException e) {
            // no uri => no action
        }
    }

    public static void unvoteWorkitem(String uri, String userId) {
        try {
            IWorkItem workItem = trackerService.getWorkItem(SubterraURI
                    .getSubterraURI(uri));
            ITrackerUser trackerUser = trackerService.getTrackerUser(userId);
            trackerUser.unvote(workItem);
            trackerUser.save();
        } catch (URISyntaxException e) {
            // no uri => no action
        }
    }

    /**
     * Returns an empty list for a null scope. In a module scope whose module resolves, the
     * module's own create permissions decide the types. Every other case, including a module scope
     * whose module cannot be resolved, falls back to the project-level permissions of the scope's
     * project.
     */
    public static ArrayList<JSEnumOption> getWorkitemTypesForCreate(
            IScope scope) {
        if (scope == null) {
            return new ArrayList();
        }

        if (PortalService.getPortal().isModuleScope(scope)) {
            IModule module = ModulesDataProvider.getModule(scope);
            if (module != null && !module.isUnresolvable()) {
                return AbstractTransformer
                        .transformEnumCollectionToJS(module.can()
                                .createWorkItemOfTypes());
            }
        }

        return getWorkitemTypesForCreate(scope.getProjectId());
    }

    /**
     * A null or empty project ID gives an empty list rather than a failed project lookup.
     */
    public static ArrayList<JSEnumOption> getWorkitemTypesForCreate(
            String projectId) {
        if (projectId != null && projectId.length() > 0) {
            ITrackerProject trackerProject = trackerService
                    .getTrackerProject(projectId);
            return AbstractTransformer.transformEnumCollectionToJS(trackerProject.can().createWorkItemOfTypes());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Lists every type of the project but marks each type that has no rendering layout in the
     * item's module as disabled, with a localized tooltip. For example, with types A and B and
     * module layouts only for A, both come back and B is disabled. The client can then show the
     * full list and block the unusable entries.
     */
    public static ArrayList<JSEnumOption> getWorkitemTypesForDocument(
            IWorkItem workItem) {
        if (workItem == null || workItem.isUnresolvable()) {
            return new ArrayList();
        }

        ArrayList<JSEnumOption> allWiTypes = getAllWorkitemTypes(workItem.getProjectId());

        List<IModule.IRenderingLayoutStruct> renderingLayouts = workItem.getModule().getRenderingLayouts();
        for (JSEnumOption type : allWiTypes) {
            boolean hasRenderingLayoutForType = false;
            for (IModule.IRenderingLayoutStruct layout : renderingLayouts) {
                // A single layout registered for the type's ID is enough to keep that type
                // enabled.
                if (layout.getType().equals(type.id)) {
                    hasRenderingLayoutForType = true;
                    break;
                }
            }
            if (!hasRenderingLayoutForType) {
                type.setDisabled(true);
                type.setDisabledMessage(Localization.getString("form.workitem.button.changetype.itemDisabled.tooltip"));
            }
        }

        return allWiTypes;
    }

    public static ArrayList<JSEnumOption> getAllWorkitemTypes(String projectId) {
        if (projectId != null && projectId.length() > 0) {
            ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
            return AbstractTransformer.transformEnumCollectionToJS(trackerProject.getWorkItemTypeEnum()
                            .getAllOptions());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Computes all type options minus the creatable ones on a mutable copy, so the project's
     * enumeration itself is left unchanged.
     */
    public static List<JSEnumOption> getWorkitemTypesNotAllowedForCreate(String projectId) {
        if (projectId != null && projectId.length() > 0) {
            ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
            List<ITypeOpt> notAllowed = new ArrayList<>(trackerProject.getWorkItemTypeEnum().getAllOptions());
            notAllowed.removeAll(trackerProject.can().createWorkItemOfTypes());
            return AbstractTransformer.transformEnumCollectionToJS(notAllowed);
        } else {
            return new ArrayList<>();
        }
    }

    public static ArrayList<JSProject> getProjectsWhereCanCreateWorkItems(IScope scope) {
        return getProjectsWhereCanCreate(scope, false);
    }

    public static ArrayList<JSProject> getProjectsWhereCanCreateDocuments(IScope scope) {
        return getProjectsWhereCanCreate(scope, true);
    }

    /**
     * The boolean chooses the check: false asks only whether some work item type can be created,
     * true also asks the tracker policy whether documents may be created.
     */
    private static ArrayList<JSProject> getProjectsWhereCanCreate(IScope scope, boolean checkDocumentPermission) {
        ArrayList<JSProject> result = new ArrayList();

        // With no project in the scope, the scope is treated as a project group. Its path is
        // resolved as a location in the "default" repository, and every project nested anywhere
        // below that group is checked, in the group's sorted order.
        if (scope.getProjectId() == null) {
            AllowedValuesDataProvider.simulateDelay();
            ILocation loc = Location.getLocationWithRepository("default", "/" + scope.getProjectGroupPath());
            IProjectGroup group = projectService.getProjectGroupOwningLocation(loc);
            IPObjectList containedProjects = group.getSortedDeepContainedProjects();
            Iterator iter = containedProjects.iterator();
            while (iter.hasNext()) {
                processProjectForCanCreate(result, (IProject) iter.next(), checkDocumentPermission);
            }
        } else {
            IProject project = projectService.getProject(scope.getProjectId());
            processProjectForCanCreate(result, project, checkDocumentPermission);
        }
        return result;
    }

    /**
     * Adds the project only when at least one work item type is creatable there and, if document
     * permission is requested, the policy allows document creation in the project's context. The
     * transformed project has its URI cleared before it goes into the result.
     */
    private static void processProjectForCanCreate(List result, IProject project, boolean checkDocumentPermission) {
        ITrackerPolicy policy = trackerService.getTrackerPolicy();
        IContextId contextId = project.getContextId();
        Collection<ITypeOpt> types = trackerService.getTrackerProject(project).can().createWorkItemOfTypes();
        if (!types.isEmpty()) {
            if (!checkDocumentPermission || policy.canCreateDocument(contextId)) {
                IJSUIObject jsProject = PObjectDataProvider.transformInstance(
                        project, null, true, null, null, true, false, null);
                jsProject.setUri(null);
                result.add(jsProject);
            }
        }
    }

    /**
     * Builds an unsaved work item for the create form and transforms it into a JSWorkItem. A
     * result marked cannot-modify is returned instead when persistence policy or the initial
     * workflow action forbids creating it. The returned template carries a fresh unique key that
     * saveWorkItem has to present exactly once.
     */
    public static JSWorkItem getWorkitemTemplate(String projectId, String typeId, String dsPath,
            List fieldIds, List notFieldIds, boolean addPDI, String uiRole) {
        ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
        boolean canCreateWorkItemOfType;

        // The permission question is asked inside a WorkItemTemplateCreateContext;
        // try-with-resources closes that context as soon as the answer is known.
        try (WorkItemTemplateCreateContext context = new WorkItemTemplateCreateContext()) {
            canCreateWorkItemOfType = trackerProject.can().createWorkItemOfType(typeId);
        }

        // The whole template build runs inside a WorkItemTemplateModifyContext, which stays open
        // until the method returns. A type that may not be created still gets a plain WorkItem
        // instance, so the persistence check below can give the caller a proper cannot-modify
        // answer.
        try (WorkItemTemplateModifyContext context = new WorkItemTemplateModifyContext()) {
            IWorkItem wi;
            if(canCreateWorkItemOfType){
                wi = trackerProject.createWorkItem(typeId);
            }else {
                wi = (IWorkItem) dataService.createInstance("WorkItem");
            }
            wi.setValue("project", trackerProject);

            // Checked after the project is set, so the policy judges the instance in its target
            // project.
            if (!dataService.getPersistencePolicy().canCreateInstance(wi)) {
                JSWorkItem result = new JSWorkItem();
                result.setCannotModify();
                return result;
            }
            // The type ID is wrapped as an option of the project-context enumeration that backs
            // the "type" key, and the typed option is then set on the item.
            if (typeId != null) {
                IType keyType = wi.getPrototype().getKeyType("type");
                IEnumOption type = dataService.getEnumerationForEnumId(
                        (IEnumType) keyType, trackerProject.getContextId())
                        .wrapOption(typeId, wi);
                wi.setType((ITypeOpt) type);
            }

            // If the initial workflow action needs roles the current user lacks in this project,
            // the template carries only the localized workflow cannot-create message.
            IWorkflowAction initAction = wi.getInitialAction();
            if (initAction != null
                    && !initAction.hasCurrentUserRequiredRoles(trackerProject
                            .getContextId())) {
                JSWorkItem result = new JSWorkItem();
                result.setCannotModify(Localization
                        .getString("security.cannotCreate.workflow"));
                return result;
            }

            JSWorkItem template = (JSWorkItem) PObjectDataProvider
                    .transformInstance(wi, fieldIds, false, notFieldIds, null,
                            false, true, uiRole);
            // Status is not editable on a new item's form.
            template.setReadOnly("status");
            postProcessPDI(wi, template, uiRole, addPDI, true);

            // new work item starts with the auto-assign placeholder user
            ArrayList assignees = new ArrayList(1);
            assignees.add(WorkitemTransformer.getAutoassignFakeUser());
            template.setValue("assignee", assignees);

            // The key is the project ID, an underscore and the current time in milliseconds, for
            // example "proj_1234567". saveWorkItem's handleCalledTwice step accepts one create
            // that carries it.
            template.uniqueKey = trackerProject.getId() + '_'
                    + new Date().getTime();
            uniqueKeysForCreate.add(template.uniqueKey);

            // For a document that is not under the modules path, and only when the policy allows
            // document buttons, the template receives the document's WebDAV URL, path and format.
            // Attachments are made read-only and reset to an empty list, and work records cannot
            // be removed.
            if (dsPath != null
                    && !PortalService.getPortal().isModulesPath(dsPath)
                    && trackerService.getTrackerPolicy()
                            .canUseLiveDocsButtons()) {
                ILocation location = trackerProject.getLocation().append(dsPath);
                IDocumentsManager documentsManager = trackerService
                        .getDocumentsManager();
                IDocument document = documentsManager.getDocument(location);
                template.liveDocWebDavURL = LiveDocDataProvider
                        .getWebDavUrl(document.getLocation());
                template.liveDocURL = dsPath;
                template.liveDocType = document.getDocumentFormat();
                template.setReadOnly("attachments");
                template.setCannotRemove("workRecords");
                template.setValue("attachments", new ArrayList<JSAttachment>());
            }

            return template;
        }
    }

    /**
     * Returns null when nothing matches the ID. With several matches the result holds only the
     * count, and nothing is loaded. With exactly one match the item is loaded and given the URI of
     * its containing module and the ID of its structure role in that module; the role ID is null
     * when there is no role.
     */
    public static FindWorkItemResult findAndLoadWorkitemByID(IScope scope, String id, ArrayList<String> fieldIds,
            boolean readOnly, String uiRole) {
        Collection<SubterraURI> uris = findWorkItemByID(scope, id);
        if (uris.size() == 0) {
            return null;
        } else if (uris.size() > 1) {
            return new FindWorkItemResult(uris.size());
        } else {
            SubterraURI uri = uris.iterator().next();
            JSWorkItem result = (JSWorkItem) PObjectDataProvider.loadInstance(
                    uri.toString(), fieldIds, null, null, readOnly, true,
                    uiRole);
            IWorkItem workItem = trackerService.getWorkItem(uri);
            result.moduleURI = ModulesDataProvider.getContainingModuleUri(workItem);
            ILinkRoleOpt role = ModulesDataProvider.getContainigModuleStructureRole(workItem);
            result.moduleRoleId = role != null ? role.getId() : null;
            return new FindWorkItemResult(result);
        }
    }

    /**
     * With a project ID the item is looked up directly and optionally replaced by the given
     * revision. Without one, findWorkItemByID must find exactly one item, otherwise null comes
     * back. Read-only loads also get editable comment data and, for the variant type, feature
     * selection data. postProces receives null as the instance and fetches it again from the
     * result's URI and revision.
     */
    public static JSWorkItem loadWorkitemByID(String projectId, String id,
            String revision, List fieldIds, boolean readOnly, String uiRole) {
        JSWorkItem transformInstance = null;
        IWorkItem workItem = null;
        if (projectId != null) {
            workItem = trackerService.getWorkItem(projectId, id);
            if (revision != null) {
                // The item's URI is used to fetch the requested historical version in place of the
                // current one.
                workItem = getVersionedWI(workItem.getUri(), revision);
            }
            RpcDetailsImpl.get()
                    .setOperationName(readOnly
                            ? "Load Work Item for preview" : "Load Work Item for editing")
                    .setObjectName(getRpcLogObjectName(workItem));
            transformInstance = (JSWorkItem) PObjectDataProvider
                    .transformInstance(workItem, fieldIds, false, null, null,
                            readOnly, true, uiRole);
        } else {
            Collection<SubterraURI> uris = findWorkItemByID(null, id);
            if (uris.size() == 1) {
                SubterraURI subterraURI = uris.iterator().next();
                workItem = getVersionedWI(subterraURI, revision);
                transformInstance = (JSWorkItem) PObjectDataProvider
                        .transformInstance(workItem, fieldIds, false, null, null,
                                readOnly, true, uiRole);
            } else {
                return null;
            }
        }
        if (readOnly) {
            addEditorCommentData(uiRole, workItem, transformInstance);
            if (!workItem.isUnresolvable() && workItem.getType() != null) {
                // Feature selection data is added only for resolvable items whose type ID equals
                // the variant type constant.
                if (VariantConstants.VARIANT.equals(ObjectUtils.notNull(workItem.getType()).getId())) {
                    addFeatureSelectionData(uiRole, workItem, transformInstance);
                }
            }
        }
        postProces(null, transformInstance, revision, readOnly, uiRole, true);
        return transformInstance;
    }

    protected static IWorkItem getVersionedWI(SubterraURI subterraURI, String revision) {
        return (IWorkItem) dataService.getVersionedInstance(subterraURI, revision);
    }

    /**
     * Passes readOnly again as processPDI, so layout and read-only placeholders are built for
     * preview loads and skipped for editing loads made through this entry point.
     */
    public static void loadWorkitem(final String uri, final String revision,
            final List fieldIds, final boolean readOnly,
            final String uiRole, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(loadWorkitem(uri, revision, fieldIds,
                        readOnly, uiRole, readOnly));
            }
        });
    }

    /**
     * Loads the given revision, records the operation in the RPC details and transforms the item.
     * Read-only loads then get comment data and, for the variant type, feature selection data, and
     * postProces adds menus, allowed values and layout data. A malformed URI is rethrown
     * unchecked.
     */
    public static IJSUIObject loadWorkitem(String uri, String revision,
            List fieldIds, boolean readOnly, String uiRole, boolean processPDI) {
        try {
            IWorkItem instance = getVersionedWI(SubterraURI.getSubterraURI(uri), revision);
            RpcDetailsImpl.get()
                    .setOperationName(readOnly
                            ? "Load Work Item for preview" : "Load Work Item for editing")
                    .setObjectName(getRpcLogObjectName(instance));
            JSWorkItem wi = (JSWorkItem) PObjectDataProvider.transformInstance(
                    instance, fieldIds, false, null, null, readOnly, true,
                    uiRole, processPDI);
            if (readOnly) {
                addEditorCommentData(uiRole, instance, wi);

                // Here the type comes from the transformed object, unlike loadWorkitemByID, which
                // reads it from the stored item.
                if (wi.getType() != null) {
                    if (VariantConstants.VARIANT.equals(wi.getType().getId())) {
                        addFeatureSelectionData(uiRole, instance, wi);
                    }
                }
            }
            postProces(instance, wi, revision, readOnly, uiRole, processPDI);
            return wi;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the item in a ProxyWorkItem over a new read-only transaction, only to obtain its
     * reference string as the object name in the RPC log.
     */
    @NotNull
    public static String getRpcLogObjectName(@NotNull IWorkItem wi) {
        return new ProxyWorkItem(wi, new ReadOnlyTransactionImpl()).getReference().toString();
    }

    /**
     * Returns null when the item, or the requested revision of it, does not resolve.
     */
    public static String getWorkItemURI(String projectId, String id, String revision) {
        IWorkItem workItem = trackerService.getWorkItem(projectId, id);
        if (revision != null) {
            workItem = (IWorkItem) dataService.getVersionedInstance(workItem.getObjectId(), revision);
        }
        return !workItem.isUnresolvable() ? workItem.getUri().toString() : null;
    }

    // copies the comments field properties from a separate transform
    private static void addEditorCommentData(String uiRole, IWorkItem instance,
            JSWorkItem wi) {
        if (!instance.isUnresolvable()) {
            // Transformed with readOnly false and processPDI false, so the comments field carries
            // its editing properties even in an otherwise read-only preview.
            JSWorkItem wi2 = (JSWorkItem) PObjectDataProvider.transformInstance(
                    instance, COMMENT_ID_LIST, false, null, null, false, false,
                    uiRole, false);
            wi2.copyFieldPropertiesTo(wi, "comments");
        }
    }

    // copies the feature selection field properties from a separate transform
    private static void addFeatureSelectionData(String uiRole, IWorkItem instance, JSWorkItem wi) {
        if (!instance.isUnresolvable()) {
            JSWorkItem wi2 = (JSWorkItem) PObjectDataProvider.transformInstance(
                            instance, Collections.singletonList(
                            wi.getFeatureSelectionId()), false, null, null,
                            false, false, uiRole, false);
            // The label already present on the main result is put onto the helper object first, so
            // copying the field properties back keeps that label.
            wi2.setLabel(wi.getFeatureSelectionId(),
                    wi.getLabel(wi.getFeatureSelectionId()));
            wi2.copyFieldPropertiesTo(wi, wi.getFeatureSelectionId());
        }
    }

    /**
     * Completes a transformed item. It adds create-link menus, the status choices, the type
     * choices, attachment locks and the unreferenced flag, and then the PDI data. When no instance
     * is given, the item is fetched again from the JSWorkItem's URI at the given revision.
     * Unresolvable items get nothing added, not even the PDI step.
     */
    private static void postProces(IWorkItem instance, JSWorkItem wi,
            String revision, boolean readOnly, String uiRole, boolean processPDI) {
        if (instance == null) {
            try {
                instance = getVersionedWI(SubterraURI.getSubterraURI(wi.getUri()), revision);
            } catch (URISyntaxException e) {
                logger.error(" will not happen", e);
            }
        }
        if (instance.isUnresolvable()) {
            return;
        }

        MenuDataProvider.loadCreateLinkWIMenus(instance, wi, uiRole);

        if (wi != null) {
            // A read-only transform has no status choices, so status alone is loaded again in edit
            // mode and its allowed values are copied over; the client can then offer workflow
            // transitions from a preview.
            if (readOnly) {
                List ids = new ArrayList();
                ids.add("status");
                IJSUIObject object = PObjectDataProvider.loadInstance(instance
                        .getUri().toString(), ids, null, null, false, false,
                        uiRole, false);
                wi.setAllowedValues("status", object.getAllowedValues("status"));
            }
            // Document items other than headings may change only to types that have a rendering
            // layout in their module, as computed by getWorkitemTypesForDocument. Heading items
            // keep the type choices they already have. Items outside modules may change to any
            // type the user can create in their project.
            if (ModulesDataProvider.isModuleWorkItem(instance)) {
                if (!instance.getModule().getHeadingWorkItemType().equals(instance.getType())) {
                    wi.setAllowedValues("type",
                            new ListAllowedValues(
                                    getWorkitemTypesForDocument(instance)));
                }
            } else {
                String projectId = instance.getProject().getLocalId()
                        .getObjectName();
                wi.setAllowedValues("type",
                        new ListAllowedValues(
                                getWorkitemTypesForCreate(projectId)));
            }
            // When the description cannot be edited, every attachment that is embedded in the
            // description is also locked, so it cannot be changed underneath the text.
            if (wi.isReadOnly("description")) {
                List<JSAttachment> atts = (List<JSAttachment>) wi
                        .getValue("attachments");
                if (atts != null) {
                    IPObjectList attachmentsContainedByDescription = instance
                            .getAttachmentsContainedByDescription();
                    if (attachmentsContainedByDescription != null) {
                        for (Object element : atts) {
                            JSAttachment jsAtt = (JSAttachment) element;
                            if (jsAtt != null) {
                                IAttachment att = instance.getAttachment(jsAtt
                                        .getId());
                                if (attachmentsContainedByDescription
                                        .contains(att)) {
                                    jsAtt.setCannotModify();
                                }
                            }
                        }
                    }
                }
            }

            // Marks items that belong to a module but are not part of its structure, as reported
            // by getUnreferencedWorkItems.
            if (instance.getModule() != null && !instance.getModule().isUnresolvable()) {
                List<IWorkItem> unreferencedWorkItems = instance.getModule().getUnreferencedWorkItems();
                if (unreferencedWorkItems.contains(instance)) {
                    wi.unreferenced = true;
                }
            }
        }

        postProcessPDI(instance, wi, uiRole, processPDI, false);
    }

    /**
     * Public entry that always processes extension sections; isCreatingNewWI chooses the create
     * status when the filters and read-only fields are computed.
     */
    public static void postProcessPDI(IWorkItem instance, JSWorkItem wi, String uiRole, boolean processPDI, boolean isCreatingNewWI) {
        postProcessPDI(instance, wi, uiRole, processPDI, true, isCreatingNewWI);
    }

    static void postProcessPDI(IWorkItem instance, JSWorkItem wi, String uiRole, boolean processPDI,
            boolean processExtensionSections, boolean isCreatingNewWI) {

        // With processPDI false the placeholder is cleared entirely. Otherwise the placeholder is
        // filled by role: a policy that allows PDI uses the caller's uiRole, and a policy that
        // allows only form configuration uses the fixed "_default" role. Whatever happens, a
        // layout ends up in the placeholder, because a built-in source layout is used when none
        // was resolved.
        if (processPDI) {
            wi.pdiPlaceHolder = new PDIPlaceHolder();

            if (trackerService.getTrackerPolicy().canUsePDI()) {
                prepareLayout(uiRole, wi, instance.getType(), instance, processExtensionSections);
                prepareStatusFilter(uiRole, wi, instance, isCreatingNewWI);
                prepareReadOnlyFields(uiRole, wi, instance, isCreatingNewWI);
            } else if (trackerService.getTrackerPolicy().canUseFormConfiguration()) {
                prepareLayout("_default", wi, instance.getType(), instance, processExtensionSections);
                prepareStatusFilter("_default", wi, instance, isCreatingNewWI);
                // read-only fields can be disabled by a system property
                if (!Boolean.getBoolean("disable.read.only.fields.check.for.tw")) {
                    prepareReadOnlyFields("_default", wi, instance, isCreatingNewWI);
                }
            }

            if (wi.pdiPlaceHolder.layout == null) {
                wi.pdiPlaceHolder.layout = DefaultLayout.createSourceLayout("Implicit HardCoded Layout",
                        ReportsPolicy.getPolicy().canUseLiveplan());
            }
            logger.assertLog(wi.pdiPlaceHolder.layout != null, "Layout should be created anyway!");
        } else {
            wi.pdiPlaceHolder = null;
        }
    }

    /**
     * Resolves the form-layout.xml configuration for the role, type and context. When the resolved
     * file is the type-specific one, named as in "defect-form-layout.xml", the layout is tagged
     * with the type ID. Extension sections are then processed on the copy made by cloneBeforeUse,
     * so the resolved layout object is not the one that gets the extensions. A null layout is
     * stored as null and replaced by the built-in default in postProcessPDI.
     */
    private static void prepareLayout(String uiRole, JSWorkItem wi, ITypeOpt workItemType, IWorkItem instance, boolean processExtensionSections) {
        SourceLayout layout = getLayoutConfig(uiRole, workItemType, instance.getContextId());
        if (layout == null) {
            logger.debug("Layout for " + uiRole + (workItemType == null ? "" : " and "
                    + workItemType.getId()) + " is not defined");
        }
        if (layout != null) {
            if (workItemType != null
                    && layout.getConfigLocation().contains(
                            workItemType.getId() + "-" + "form-layout.xml")) {
                layout.setWorkItemType(workItemType.getId());
            }
            if (processExtensionSections) {
                layout = layout.cloneBeforeUse();
                processExtensionSections(layout.getRootSection(), instance);
            }
        }

        wi.pdiPlaceHolder.layout = layout;
    }

    private static void processExtensionSections(ILayoutSection rootSection, IWorkItem instance) {
        if (rootSection == null) {
            return;
        }
        // The visitor returns true for every section, so it never cuts the walk short. Each
        // ExtensionSection is handed to the form extensions registry together with the work item.
        rootSection.accept(new ILayoutSection.IVisitor() {

            @Override
            public boolean visit(ILayoutSection section) {
                if (section instanceof ExtensionSection) {
                    ExtensionSection extensionSection = (ExtensionSection) section;
                    FormExtensionsRegistry.getInstance().process(extensionSection, instance);
                }
                return true;
            }
        });
    }

    private static SourceLayout getLayoutConfig(String uiRole, ITypeOpt workItemType, IContextId contextId) {
        return (SourceLayout) PDIConfigResolver.resolveComplexConfig(uiRole,
                workItemType, contextId,
                "form-layout.xml",
                new LayoutDataHandler());
    }

    /**
     * A create takes the filter defined for the null status and an existing item takes the one for
     * its current status. When a filter exists, the required fields are computed on the server as
     * well and stored next to it.
     */
    private static void prepareStatusFilter(String uiRole, JSWorkItem wi, IWorkItem instance, boolean isCreateStatus) {
        FiltersConfig config = PDIConfigResolver.getFiltersConfig(uiRole, instance);

        if (config == null) {
            return;
        }

        SourceFiltering statusFiltering = config.getFilterFor(isCreateStatus ? null : instance.getStatus());

        if (statusFiltering != null) {
            wi.pdiPlaceHolder.statusFiltering = statusFiltering;
            wi.pdiPlaceHolder.requiredFieldsPreparedOnServer = getAllRequiredFields(instance);
        } else {
            logger.debug("Filter for hat '" + uiRole + "' and wi type '"
                    + instance.getType() + "' is not defined");
        }
    }

    /**
     *
     * @param uiRole
     *            which is used to determine list of read-only fields
     * @param wi
     *            , instance of wi which already has all necessary data,
     *            including custom fields
     * @param instance
     *            , work item interface object used for computation of correct
     *            read-only fields by type
     * @param isCreateStatus
     *            set to True if create status of <code>instance</code> is used
     *            for read-only fields computation
     */
    public static void prepareReadOnlyFields(String uiRole, JSWorkItem wi, IWorkItem instance, boolean isCreateStatus) {
        List<String> readOnlyFields = getReadOnlyFields(instance, uiRole, isCreateStatus);

        if (readOnlyFields != null) {
            // copy, because the list is modified below
            readOnlyFields = new ArrayList<String>(readOnlyFields);
            if (readOnlyFields.contains("@all")) {
                readOnlyFields.remove("@all");
                Set<String> removeFields = new HashSet<String>();
                for (String item : readOnlyFields) {
                    if (item.startsWith("-")) {
                        item = item.substring(1).trim();
                        removeFields.add(item);
                    }
                }
                readOnlyFields.clear();
                // all workitem fields, not only rendered ones
                readOnlyFields.addAll(wi.getFieldIds());
                readOnlyFields.removeAll(removeFields);
            }
            wi.pdiPlaceHolder.readOnlyFields = (ArrayList<String>) readOnlyFields;
        } else {
            logger.debug("Read Only fields for hat '" + uiRole + "' and wi type '"
                    + instance.getType() + "' is not defined");
        }
        if (!wi.getWorkItemReadOnlyFields().isEmpty()) {
            if (wi.pdiPlaceHolder.readOnlyFields == null) {
                wi.pdiPlaceHolder.readOnlyFields = new ArrayList();
            }
            wi.pdiPlaceHolder.readOnlyFields.addAll(wi.getWorkItemReadOnlyFields());
        }
    }

    /**
     *
     * @param workItem
     *            instance which is used for read-only fields computation, it
     *            can be both create or existing instance
     * @param uiRole
     *            which is used to determine list of read-only fields
     * @param isCreateStatus
     *            set to True if create status of <code>instance</code> is used
     *            for read-only fields computation
     * @return List`[]` of partially resolved readonly fields or null if none
     *         was specified for this workitem.
     */
    public static @Nullable List<String> getReadOnlyFields(@NotNull IWorkItem workItem,
            String uiRole, boolean isCreateStatus) {
        if (workItem.isUnresolvable()) {
            return null;
        }
        return getReadOnlyFields(workItem.getType(), workItem.getStatus(), workItem.getContextId(),
                uiRole, isCreateStatus);
    }

    /**
     * Asks for the fields of the null status when computing for a create, otherwise for the given
     * status. Returns null when no read-only configuration resolves for the role, type and
     * context.
     */
    public static List<String> getReadOnlyFields(ITypeOpt workItemType, IStatusOpt status,
            IContextId contextId, String uiRole, boolean isCreateStatus) {
        ReadOnlyFieldsConfig config = PDIConfigResolver.getReadOnlyConfig(uiRole, workItemType, contextId);

        if (config == null) {
            return null;
        }

        return config.getReadOnlyFieldsFor(isCreateStatus ? null : status);
    }

    /**
     * Checks every prototype key and every custom field of the item against
     * AbstractTransformer.isFieldRequiredStatic and keeps the required ones. A set is used while
     * collecting, so a name that appears in both sources is tested once.
     */
    private static LinkedHashSet<String> getAllRequiredFields(IWorkItem instance) {
        LinkedHashSet<String> required = new LinkedHashSet<String>();
        Set fields = new HashSet(instance.getPrototype().getKeyNames());
        fields.addAll(instance.getCustomFieldsList());
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            String fieldId = (String) iter.next();
            if (AbstractTransformer.isFieldRequiredStatic(instance, fieldId)) {
                required.add(fieldId);
            }
        }
        return required;
    }

    /**
     * Searches in order and stops at the first step that finds anything. (1) A direct ID lookup in
     * the scope's project. (2) A query on ID, and when enabled outline number, limited to the
     * scope's module. (3) The same query with no module limit. (4) Parsing of "project/id" or
     * "project-id" forms and then the all-project scan in findWorkItemByIDInOtherProjects. An
     * empty or null ID gives an empty result, and any failure is rethrown unchecked.
     */
    public static Collection<SubterraURI> findWorkItemByID(IScope scope, String id) {
        ArrayList<SubterraURI> result = new ArrayList();
        try {
            if (id == null || id.length() == 0) {
                return result;
            }
            if (scope != null && scope.getProjectId() != null) {
                ITrackerProject project = trackerService
                        .getTrackerProject(scope
                                .getProjectId());
                IWorkItem wi = project.getWorkItem(id);
                if (!wi.isUnresolvable()) {
                    result.add(wi.getUri());
                    return result;
                }
            }
            // search within current module
            String query;
            if (allowLinkingWorkItemByOutlineNumber) {
                // For ID "12" this builds "id: 12 OR outlineNumber:12".
                query = "id" + ": " + id + " OR "
                        + "outlineNumber" + ":" + id;
            } else {
                query = "id" + ": " + id;
            }
            // ModulesDataProvider.handleModuleQuery rewrites the query for the module scope, so
            // only a miss inside the current module widens the search.
            IModule module = ModulesDataProvider.getModule(scope);
            if (module != null) {
                String moduleQuery = ModulesDataProvider
                        .handleModuleQuery(scope, query);
                Collection<SubterraURI> uris = findWorkItemForQuery(moduleQuery);
                if (uris.size() > 0) {
                    return uris;
                }
            }
            // search by query
            Collection<SubterraURI> uris = findWorkItemForQuery(query);
            if (uris.size() > 0) {
                return uris;
            } else {
                // cross-project id resolution
                findWorkItemByIDInOtherProjects(id, result);
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits the ID into a project part and a work item part. "proj/WI-12" gives "proj" and
     * "WI-12"; with no slash, "ABC-12" gives "ABC" and "12", split at the first dash. "ABC-" and
     * "proj/" give no item part, so those steps are skipped. A direct lookup in the named project
     * comes first, then, when enabled, a query on ID or outline number restricted to that project.
     */
    private static void findWorkItemByIDInOtherProjects(String id,
            ArrayList<SubterraURI> result) {
        String pId = null;
        String wId = null;
        int slashIndex = id.indexOf("/");
        if (slashIndex != -1) {
            // "project/id" form
            pId = id.substring(0, slashIndex);
            if (slashIndex + 1 < id.length()) {
                wId = id.substring(slashIndex + 1);
            }
        } else {
            // "project-id" form
            String[] idParts = id.split("-");
            // split drops trailing empty strings, so "ABC-" yields one part and is not treated as
            // the dash form.
            if (idParts.length > 1) {
                int dashIndex = id.indexOf("-");
                pId = id.substring(0, dashIndex);
                if (dashIndex + 1 < id.length()) {
                    wId = id.substring(dashIndex + 1);
                }
            }
        }

        if (pId != null && pId.length() > 0 && wId != null && wId.length() > 0) {
            ITrackerProject project = trackerService.getTrackerProject(pId);
            IWorkItem wi = project.getWorkItem(wId);
            if (!wi.isUnresolvable()) {
                result.add(wi.getUri());
                return;
            }
            if (allowLinkingWorkItemByOutlineNumber) {
                String query = "(" + "id" + ": " + wId + " OR "
                        + "outlineNumber" + ":" + wId + ")"
                        + " AND " + "project" + "."
                        + "id" + ":" + pId;
                Collection<SubterraURI> uris = findWorkItemForQuery(query);
                if (uris.size() > 0) {
                    result.addAll(uris);
                    return;
                }
            }
        }

        // search in all projects
        IProjectGroup root = projectService.getRootProjectGroup();
        IPObjectList projects = root.getDeepContainedProjects();
        for (Iterator iter = projects.iterator(); iter.hasNext();) {
            IProject project = (IProject) iter.next();
            ITrackerProject trackerProject = trackerService
                    .getTrackerProject(project);
            IWorkItem wi = trackerProject.getWorkItem(id);
            if (!wi.isUnresolvable()) {
                result.add(wi.getUri());
                return;
            }
        }
    }

    /**
     * Runs a WorkItem search with the given query and collects the URI of each hit in the order
     * the search returns them.
     */
    protected static Collection<SubterraURI> findWorkItemForQuery(String query) {
        IPObjectList instances = dataService.searchInstances("WorkItem", query,
                null);
        Collection<SubterraURI> result = new ArrayList();
        for (Iterator iterator = instances.iterator(); iterator.hasNext();) {
            IPObject instance = (IPObject) iterator.next();
            result.add(instance.getUri());
        }
        return result;
    }

    public static void queryForPicker(final String query, final String sorting,
            final List fieldIds, final int visibleWisCount, final String projectId,
            final boolean isProjectGroup, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(queryForPicker(query, sorting, fieldIds,
                        visibleWisCount, projectId, isProjectGroup));
            }
        });
    }

    /**
     * A project group request searches from the root location of the "default" repository, so
     * every project is in scope; otherwise only the given project is searched. Nothing in the
     * query is excluded beyond what the query itself says.
     */
    public static JSUIOTableData queryForPicker(String query, String sorting,
            List fieldIds, int visibleWisCount, String projectId, boolean isProjectGroup) {
        IScope scope = null;
        if (isProjectGroup) {
            scope = new ProjectGroupScope(repositoryService.getRepository(
                    "default").getRootLocation().getLocationPath());
        } else {
            scope = new ProjectScope(projectId);
        }
        return PObjectTableDataProvider.queryInstances("WorkItem", query,
                sorting, fieldIds, Collections.EMPTY_LIST, visibleWisCount,
                true, scope, null);
    }

    /**
     * Saves a client-side work item in two transactions. The first writes it through
     * saveWorkItem(JSWorkItem). The second reloads it for editing, compares it with what was sent
     * and passes it to the callback. Deleted items fail with a user-facing message. A stale item,
     * one whose updated timestamp differs, gets an empty JSWorkItem unless updateAnyway is true,
     * and nothing is written.
     */
    public static void saveWorkItem(final JSWorkItem wi,
            final ArrayList<String> fieldIds, final String uiRole,
            final boolean updateAnyway,
            final AsyncCallback<JSWorkItem> callback) {
        // One-element arrays let the anonymous Runnables hand the saved URI and the earlier
        // revision back to this method.
        final String[] uri = new String[1];
        final String[] revisionBefore = new String[1];
        MeasureTime mt = null;

        if (logger.isDebugEnabled()) {
            logger.debug("saveWorkItem: wi=" + wi.getUri());
            mt = new MeasureTime();
        }

        // check if wi has been deleted
        if (checkDeleted(wi)) {
            UserFriendlyRuntimeException ex = new UserFriendlyRuntimeException(
                    Localization
                            .getString("core.tracker.message.workItemWasDeletedOnServer",
                                    JSWorkItem.getIDFromSubteraURI(wi.getUri())));
            callback.onFailure(ex);
            throw ex;
        }

        // check revision
        if (!updateAnyway) {
            // A new item has no URI and therefore always passes this step.
            if (!checkRevision(wi) && wi.getUri() != null) {
                callback.onSuccess(new JSWorkItem());
                return;
            }
        }

        // The data revision before the write is taken here so it can be compared with the revision
        // after the reload.
        revisionBefore[0] = PObjectDataProvider.getDataRevision(wi.getUri());

        // Captured before the save, because saveWorkItem(JSWorkItem) removes the attachments value
        // from the object; the list is needed afterwards to delete the uploaded temporary files.
        final List attachments = (List) wi.getValue("attachments");

        MeasureTime mt2 = null;
        if (logger.isDebugEnabled()) {
            logger.debug("saveWorkItem: save tx");
            mt2 = new MeasureTime();
        }
        try {
            TransactionalExecuter.executeInTransaction(new Runnable() {
                @Override
                public void run() {
                    uri[0] = WorkItemDataProvider.saveWorkItem(wi);
                }
            });
        } catch (RuntimeException re) {
            // A create that completed but whose transaction then failed puts the unique key back so
            // the user can retry; earlier failures are restored by the inner finally block.
            if ((uri[0] != null) && (wi.getUri() == null) && (wi.uniqueKey != null)) {
                // at least try to restore the uniqueKey if failed.
                uniqueKeysForCreate.add(wi.uniqueKey);
            }
            throw re;
        }
        // Uploaded temporary files are deleted only after the save transaction succeeded; an
        // exception leaves them in place.
        deleteAttachmentTempFiles(attachments);
        if (logger.isDebugEnabled()) {
            logger.debug("saveWorkItem: finish save tx" + mt2);
        }

        MeasureTime mt3 = null;
        if (logger.isDebugEnabled()) {
            logger.debug("saveWorkItem: load tx");
            mt3 = new MeasureTime();
        }
        // The reload runs in its own transaction and always treats the result as an editing load
        // with PDI data, whatever the client requested.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                IJSUIObject updatedWI = loadWorkitem(uri[0], null, fieldIds, false, uiRole, true);
                // The revision comparison is made only when the client sent at least one field
                // outside revisionUpdateIgnoreFields; a save that touched only comments, for
                // example, skips it.
                Set fieldIds1 = new HashSet(wi.getFieldIds());
                fieldIds1.removeAll(revisionUpdateIgnoreFields);
                if (!fieldIds1.isEmpty()) {
                    PObjectDataProvider.compareUpdatedObjectRevision(revisionBefore[0], uri[0]);
                }
                PObjectDataProvider.compareUpdatedObject(wi, updatedWI, updateIgnoreFields);
                callback.onSuccess((JSWorkItem) updatedWI);
            }
        });
        if (logger.isDebugEnabled()) {
            logger.debug("saveWorkItem: finish load tx" + mt3);
            logger.debug("saveWorkItem: finish" + mt);
        }
    }

    /**
     * An item that has a URI but no longer resolves counts as deleted; a new item without a URI
     * never does.
     */
    private static boolean checkDeleted(JSWorkItem wi) {
        if (wi.getUri() != null) {
            try {
                IWorkItem workItem = trackerService
                        .getWorkItem(SubterraURI.getSubterraURI(wi.getUri()));
                return workItem.isUnresolvable();
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }
        }
        return false;
    }

    /**
     * Compares the stored updated time, as a millisecond string, with the one the client loaded. A
     * client value of null, or a new item without a URI, always passes.
     */
    private static boolean checkRevision(final JSWorkItem wi) {
        if (wi.getUri() != null) {
            try {
                IWorkItem workItem = trackerService
                        .getWorkItem(SubterraURI.getSubterraURI(wi.getUri()));
                String updated = "" + workItem.getUpdated().getTime();
                if (wi.updated == null || updated.equals(wi.updated)) {
                    return true;
                }

                return false;
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        return true;
    }

    /**
     * Removes the uploaded temporary file of each attachment that has an uploaded file ID;
     * attachments without one are skipped.
     */
    public static void deleteAttachmentTempFiles(List attachments) {
        if (attachments != null) {
            for (Iterator iter = attachments.iterator(); iter.hasNext();) {
                JSAttachment att = (JSAttachment) iter.next();
                if (att.uploadedFileId != null) {
                    FileUploadServlet.remove(att.uploadedFileId);
                }
            }
        }
    }

    /**
     * Existing items are saved in one call. New items go through several ordered steps. The create
     * key is consumed first. Collection values and rich text are taken off the object so the first
     * save creates the bare item. Attachments follow, then rich text, which may refer to the new
     * attachments. Comments, work records and plans are saved through a second object that carries
     * the new URI, and watches, votes and back links come last. If any step throws, the create key
     * is returned to uniqueKeysForCreate so the user can try again.
     */
    protected static String saveWorkItem(JSWorkItem wi) {

        if (wi.getUri() != null) {
            return PObjectDataProvider.saveInstance(wi);
        }

        String actualKey = handleCalledTwice(wi);

        boolean success = false;
        try {
            IWorkItem saveInstance;
            // These values are removed from the object so saveInstance2 does not write them; each
            // is applied in a later step.
            List votes = (List) wi.removeValue("votes");
            List watches = (List) wi.removeValue("watches");

            List comments = (List) wi.removeValue("comments");
            List attachments = (List) wi.removeValue("attachments");
            List workRecords = (List) wi.removeValue("workRecords");
            // The linked items stay on the object; handleAutoSuspect moves only the back links out
            // of it into the backlinks list.
            List linked_items = (List) wi.getValue("linkedWorkItems");
            List backlinks = new ArrayList();
            List plans = (List) wi.removeValue("plannedIn");
            handleAutoSuspect(wi, linked_items, backlinks);

            // The field IDs are removed as well as the values, so the first save does not treat
            // these fields as set to empty.
            wi.getFieldIds().remove("attachments");
            wi.getFieldIds().remove("votes");
            wi.getFieldIds().remove("watches");
            Map<String, JSText> richTextFilesToProcess = new HashMap<>();
            // Iterates a copy of the field IDs, so removing values inside the loop cannot disturb
            // the iteration. Only HTML JSText values are taken out for later processing.
            List<String> fieldIds = new ArrayList<>(wi.getFieldIds());
            for (String key : fieldIds) {
                Object value = wi.getValue(key);
                if (value instanceof JSText && ((JSText) value).isHtml()) {
                    richTextFilesToProcess.put(key, (JSText) wi.removeValue(key));
                }
            }
            saveInstance = (IWorkItem) PObjectDataProvider
                    .saveInstance2(wi);
            // Attachments have to exist before rich text is written, because the rich text update
            // maps uploaded file IDs to the attachments added here.
            Map<String, IAttachment> addedAttachments = processAttachments(wi, attachments,
                    richTextFilesToProcess, saveInstance);
            saveInstance.save();
            LinkedList<String> keyList = new LinkedList<>(richTextFilesToProcess.keySet());
            // Moves "_internal_testSteps" to the front of the order, so [description,
            // _internal_testSteps] is processed as [_internal_testSteps, description].
            int index = keyList.indexOf("_internal_testSteps");
            if (index != -1) {
                keyList.remove(index);
                keyList.addFirst("_internal_testSteps");
            }
            for (String key : keyList) {
                JSText text = richTextFilesToProcess.get(key);
                // inside the duplicate context the rich text field is updated as system user
                if (WorkItemDuplicateContext.isIn()) {
                    securityService.doAsSystemUser(new PrivilegedAction<Void>() {
                        @Override
                        public Void run() {
                            WorkitemTransformer.updateRichTextField(key, text, saveInstance, addedAttachments, wi);
                            return null;
                        }
                    });
                } else {
                    WorkitemTransformer.updateRichTextField(key, text, saveInstance, addedAttachments, wi);
                }
            }
            // A second save stores the rich text written after the first save.
            saveInstance.save();

            JSWorkItem workItem2 = new JSWorkItem(saveInstance.getUri()
                    .toString(), new HashMap());

            // When any of the three values is non-null all three are set, the null ones included,
            // on a fresh object that carries only the new URI.
            if (comments != null || workRecords != null || plans != null) {
                workItem2.setValue("comments", comments);
                workItem2.setValue("workRecords", workRecords);
                workItem2.setValue("plannedIn", plans);
            }
            PObjectDataProvider.saveInstance(workItem2);

            IWorkItem workItem = saveInstance;
            saveWatches(watches, workItem);
            saveVotes(votes, workItem);
            // Back links are created last because they need the URI of the saved item.
            createBackLinks(wi, backlinks, workItem);

            success = true;
            return saveInstance.getUri().toString();
        } finally {
            if (!success && actualKey != null) {
                uniqueKeysForCreate.add(actualKey);
            }
        }
    }

    /**
     * @return map whose keys are uploaded file ids and values are the
     *         attachments added from them
     */
    @NotNull
    private static Map<String, IAttachment> processAttachments(@NotNull JSWorkItem wi, @NotNull List<JSAttachment> attachments,
            @NotNull Map<String, JSText> richTextFilesToProcess, @NotNull IWorkItem saveInstance) {
        Set<IAttachmentId> idAttachmentToCopy = null;
        if (wi.duplicateWIUri == null && wi.duplicateWIUriImages != null) {
            idAttachmentToCopy = findAttachmentsInRichTextFields(richTextFilesToProcess);
        }

        Map<String, IAttachment> addedAttachments = new HashMap<>();

        Map<IAttachmentId, IAttachmentId> oldToNewAttachmentId = null;
        if (wi.duplicateWIUri != null) {
            oldToNewAttachmentId = duplicateAttachments(wi, saveInstance, attachments);
        } else if (idAttachmentToCopy != null && !idAttachmentToCopy.isEmpty()) {
            oldToNewAttachmentId = duplicateAttachments(idAttachmentToCopy, wi, saveInstance, attachments);
        }
        // Each stored rich text entry is replaced in the map, so the later save writes the text
        // that holds the new attachment IDs.
        if (oldToNewAttachmentId != null) {
            for (Map.Entry<String, JSText> entry : richTextFilesToProcess.entrySet()) {
                JSText text = entry.getValue();
                text = updateRichTextFieldDuringDuplicate(text, oldToNewAttachmentId);
                entry.setValue(text);
            }
        }
        handleAttachments(wi, attachments, saveInstance, addedAttachments);
        return addedAttachments;
    }

    /**
     * @param richTextFields keys are rich text field ids.
     * @return IAttachmentId which were referenced from richTextFields
     */
    @NotNull
    private static Set<IAttachmentId> findAttachmentsInRichTextFields(@NotNull Map<String, JSText> richTextFields) {
        // Collects, with duplicates removed, the attachment IDs referenced by images across all
        // rich text fields.
        Set<IAttachmentId> idAttachmentsToCopy = new HashSet<>();
        for (JSText element : richTextFields.values()) {
            idAttachmentsToCopy.addAll(loadAttachmentInRichTextFields(element));
        }
        return idAttachmentsToCopy;
    }

    /**
     * @return ids of attachments whose images are referenced from the content
     */
    @NotNull
    private static Set<IAttachmentId> loadAttachmentInRichTextFields(@Nullable JSText content) {
        if (content != null) {
            return WorkItemUtils.getImageReferencesWithAttachmentIds(content.getText()).keySet();
        }
        return Collections.emptySet();
    }

    @NotNull
    private static JSText updateRichTextFieldDuringDuplicate(@NotNull JSText content,
            @NotNull Map<IAttachmentId, IAttachmentId> idAttMap) {
        // Runs the HTML through WorkItemUtils.updateAttachmentReferences with the old-to-new ID
        // map, and wraps the result as HTML JSText that is not marked lossy.
        Text newContent = new Text("text/html", content.getText());
        newContent = WorkItemUtils.updateAttachmentReferences(newContent, idAttMap);
        content = new JSText(newContent.getContent(), true, false);
        return content;
    }

    /**
     * @see WorkItemAttachmentsDuplicator#copyAttachments()
     */
    @Nullable
    private static Map<IAttachmentId, IAttachmentId> duplicateAttachments(
            @NotNull JSWorkItem wi,
            @NotNull IWorkItem saveInstance,
            @NotNull List<JSAttachment> attachments) {
        // A null ID set means the full duplicate, using duplicateWIUri.
        return duplicateAttachments(null, wi, saveInstance, attachments);
    }

    /**
     * @see WorkItemAttachmentsDuplicator#copyAttachments()
     */
    @Nullable
    private static Map<IAttachmentId, IAttachmentId> duplicateAttachments(
            @Nullable Set<IAttachmentId> idAttachmentsToCopy,
            @NotNull JSWorkItem wi,
            @NotNull IWorkItem saveInstance,
            @NotNull List<JSAttachment> attachments) {
        // A null ID set selects the full-duplicate source; a given set selects the images-only
        // source, and the copy is then limited to those IDs.
        String duplicateWIUri = idAttachmentsToCopy == null ? wi.duplicateWIUri : wi.duplicateWIUriImages;
        IWorkItem source;
        try {
            source = trackerService.getWorkItem(SubterraURI
                    .getSubterraURI(duplicateWIUri));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        WorkItemAttachmentsDuplicator attachmentsDuplicator = new WorkItemAttachmentsDuplicator(source, saveInstance);
        if (idAttachmentsToCopy != null) {
            attachmentsDuplicator.specificAttachmentsOnly(idAttachmentsToCopy);
        }
        // Attachments the user removed on the duplicate form are not copied.
        attachmentsDuplicator.removedAttachments(getRemovedAttachmentsIds(attachments));
        return attachmentsDuplicator.copyAttachments().asAttachmentIdMap();
    }

    @NotNull
    private static Set<IAttachmentId> getRemovedAttachmentsIds(@NotNull List<JSAttachment> attachments) {
        Set<IAttachmentId> removedAtt = new HashSet<IAttachmentId>();
        for (JSAttachment attachment : attachments) {
            if (attachment.isRemoved()) {
                removedAtt.add(new AttachmentId(attachment.getId(), false));
            }
        }
        return removedAtt;
    }

    /**
     * Only attachments flagged as added are saved. An attachment counts as belonging to a document
     * when the item's scope has a DS path outside the modules path. The map keys are uploaded file
     * IDs, which the rich text update uses to replace references to freshly uploaded files.
     */
    private static void handleAttachments(JSWorkItem wi, List attachments, IWorkItem saveInstance, Map addedAttachmnets) {
        if (attachments != null) {
            AttachmentSaver attachmentSaver = new AttachmentSaver();
            for (Iterator iter = attachments.iterator(); iter.hasNext();) {
                JSAttachment att = (JSAttachment) iter.next();
                if (att.isAdded()) {
                    boolean liveDoc = wi.scope != null
                            && wi.scope.getDSPath() != null
                            && !PortalService.getPortal().isModulesPath(wi.scope.getDSPath());
                    IAttachmentBase handleAttachment = attachmentSaver.save(
                            att, (IWithAttachments) saveInstance, liveDoc);
                    if (handleAttachment != null) {
                        addedAttachmnets.put(att.uploadedFileId,
                                handleAttachment);
                    }
                }
            }
        }
    }

    /**
     * Moves every back link out of the linked items list and into backlinks, and writes the
     * shortened list back to the object. When autoSuspect holds any non-null value, each moved
     * link is also marked suspect.
     */
    private static void handleAutoSuspect(JSWorkItem wi, List linked_items,
            List backlinks) {
        if (linked_items != null) {
            for (Iterator iter = linked_items.iterator(); iter.hasNext();) {
                JSLinkedWorkItem linked_wi = (JSLinkedWorkItem) iter.next();
                if (linked_wi.backLink) {
                    if (wi.getValue("autoSuspect") != null) {
                        linked_wi.suspect = true;
                    }
                    backlinks.add(linked_wi);
                    iter.remove();
                }
            }
            wi.setValue("linkedWorkItems", linked_items);
        }
    }

    /**
     * Consumes the template's create key. A key that is no longer registered means this template
     * was already used for a create, and a localized called-twice error is thrown. A null key
     * skips the check altogether.
     */
    private static String handleCalledTwice(final JSWorkItem wi) {
        String actualKey = wi.uniqueKey;
        if (actualKey != null) {
            if (!uniqueKeysForCreate.contains(actualKey)) {
                throw new UserFriendlyRuntimeException(
                        Localization
                                .getString("form.workitem.label.calledTwice"));
            }
            uniqueKeysForCreate.remove(actualKey);
        }
        return actualKey;
    }

    /**
     * Each back link is saved on the other item as a forward link to the new item. A back link
     * that carries only an ID is first resolved relative to the new item's project, and it is
     * skipped when that fails. The link object is reused: its target is switched to the new item
     * and its backLink flag is cleared.
     */
    private static void createBackLinks(JSWorkItem wi, List backlinks,
            IWorkItem workItem) {
        for (Iterator iter = backlinks.iterator(); iter.hasNext();) {
            JSLinkedWorkItem backLink = (JSLinkedWorkItem) iter.next();
            if (backLink.workitemURI == null) {
                SubterraURI workitemURI = AbstractTransformer
                        .resolveLinkedWIURIFromID(backLink,
                                workItem.getProjectId());
                if (workitemURI == null) {
                    continue;
                }
                backLink.workitemURI = workitemURI.toString();
            }
            JSWorkItem workItem3 = new JSWorkItem(backLink.workitemURI,
                    new HashMap());

            ArrayList list = new ArrayList();
            backLink.workitem = wi;
            backLink.workitemURI = workItem.getUri().toString();
            backLink.backLink = false;
            list.add(backLink);
            workItem3.setValue("linkedWorkItems", list);
            PObjectDataProvider.saveInstance(workItem3);
        }
    }

    /**
     * Applies the watch changes made on the form. Users flagged as added start watching and users
     * flagged as removed stop, each saved on its own. Entries without a URI, or whose URI is
     * malformed, are skipped.
     */
    private static void saveWatches(List watches, IWorkItem workItem) {
        if (watches != null) {
            for (Iterator iter = watches.iterator(); iter.hasNext();) {
                JSUser item = (JSUser) iter.next();
                if (item != null && item.getUri() != null) {
                    ITrackerUser user = null;
                    try {
                        user = trackerService
                                .getTrackerUser((IUser) dataService.getInstance(SubterraURI
                                        .getSubterraURI(item.getUri())));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    if (user != null) {
                        if (item.isAdded()) {
                            user.doWatchItem(workItem);
                            user.save();
                        } else if (item.isRemoved()) {
                            user.stopWatchingItem(workItem);
                            user.save();
                        }
                    }
                }
            }
        }
    }

    /**
     * The same pattern as saveWatches, applied to votes.
     */
    private static void saveVotes(List votes, IWorkItem workItem) {
        if (votes != null) {
            for (Iterator iter = votes.iterator(); iter.hasNext();) {
                JSUser item = (JSUser) iter.next();
                if (item != null && item.getUri() != null) {
                    ITrackerUser user = null;
                    try {
                        user = trackerService
                                .getTrackerUser((IUser) dataService.getInstance(SubterraURI
                                        .getSubterraURI(item.getUri())));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    if (user != null) {
                        if (item.isAdded()) {
                            user.vote(workItem);
                            user.save();
                        } else if (item.isRemoved()) {
                            user.unvote(workItem);
                            user.save();
                        }
                    }
                }
            }
        }
    }

    public static void doWatchWorkitem(String uri, String userId) {
        try {
            IWorkItem workItem = trackerService.getWorkItem(SubterraURI
                    .getSubterraURI(uri));
            ITrackerUser trackerUser = trackerService.getTrackerUser(userId);
            trackerUser.doWatchItem(workItem);
            trackerUser.save();
        } catch (URISyntaxException e) {
            // no uri => no action
        }
    }

    public static void stopWatchingWorkitem(String uri, String userId) {
        try {
            IWorkItem workItem = trackerService.getWorkItem(SubterraURI
                    .getSubterraURI(uri));
            ITrackerUser trackerUser = trackerService.getTrackerUser(userId);
            trackerUser.stopWatchingItem(workItem);
            trackerUser.save();
        } catch (URISyntaxException e) {
            // no uri => no action
        }
    }

    public static void loadEditorDataForTypeChange(final String uri,
            final JSEnumOption type, final String uiRole,
            final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(loadEditorDataForTypeChange(uri, type, uiRole));
            }
        });
    }

    /**
     * Prepares the edit form after a type change on an existing item. The item is transformed once
     * with the old type and once after the new type is set on the instance. The second result
     * records whether the workflow status was reset and carries the initial workflow action
     * operations. Custom fields that do not fit the new type are cleared, and the old values are
     * then converted to the new type's editors.
     */
    public static JSWorkItem loadEditorDataForTypeChange(String uri,
            JSEnumOption type, String uiRole) {
        try {
            IWorkItem instance = (IWorkItem) dataService
                    .getInstance(SubterraURI.getSubterraURI(uri));
            JSWorkItem oldInstance = (JSWorkItem) PObjectDataProvider
                    .transformInstance(instance, null, // all fields
                            false, null, null, false, true, uiRole);

            // The type is changed on the loaded instance, and the second transform reads the new
            // values from it.
            boolean statusChanged = handleTypeChange(instance, type);
            JSWorkItem transformed = (JSWorkItem) PObjectDataProvider
                    .transformInstance(instance, null, // all fields
                            false, null, null, false, true, uiRole);
            transformed.typeChangeResetedWF = statusChanged;
            IWorkflowAction action = instance.getInitialAction();
            transformed
                    .setInitialWorkflowActionOperations(action != null ? WorkflowObjectTransformer
                            .getWorkflowActionOperations(action) : null);
            transformed.setReadOnly("status");
            postProcessPDI(instance, transformed, uiRole, true, false);
            transformed.clearIncompatibleCustomFields();
            convertCustomFields(transformed, oldInstance, transformed.getCustomFieldIds());
            return transformed;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Set new type to work item instance
     *
     * @param instance
     * @param type
     * @return true if work item status has been reset
     */
    public static boolean handleTypeChange(IWorkItem instance, JSEnumOption type) {
        if (type != null) {
            IStatusOpt previousStatus = instance.getStatus();
            instance.setEnumerationValue("type", type.id);
            return !JSSharedUtil.areEqual(previousStatus, instance.getStatus());
        }
        return false;
    }

    public static void queryForTable(final IScope scope, final String query,
            final String sorting, final List fieldIds,
            final int fullLoadCount, final boolean readOnly,
            final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(queryForTable(query, null, sorting, fieldIds,
                        fullLoadCount, readOnly, scope));
            }
        });
    }

    /**
     * When sorting or fields are missing, the scope's stored table configuration fills them in:
     * visible columns become field IDs, and sort columns become the sort string. When the caller
     * gave a sorting but no fields, the sorted fields are added to the field list as well. Type
     * and ID are always loaded. The configuration's columns and sort columns are returned with the
     * data whenever the configuration was read.
     */
    public static JSUIOTableData queryForTable(String query, String revision, String sorting, List fieldIds, int fullLoadCount,
            boolean readOnly,
            IScope scope) {
        TableConfig config = null;
        if (sorting == null || fieldIds == null) {
            config = readTableConfig(scope);
            if (fieldIds == null) {
                fieldIds = convertColumnsToFieldIds(config.columns);
            }
            if (sorting == null) {
                sorting = convertSortColumnsToSortString(config.sortColumns);
            } else {
                addSortingFields(sorting, fieldIds);
            }
        }
        addDefaultFields(fieldIds);
        // always lazy
        fullLoadCount = 0;
        JSUIOTableData result = PObjectTableDataProvider.queryInstances(
                "WorkItem", query, sorting, fieldIds, Collections.EMPTY_LIST,
                fullLoadCount, readOnly, scope, null, revision);
        if (config != null) {
            result.defaultColumns = config.columns;
            result.defaultSortColumns = config.sortColumns;
        }
        return result;
    }

    /**
     * Adds each field named in a space-separated sort string, with "~" marking descending order.
     * "~priority id" adds priority and id when they are not already listed. Empty tokens are
     * ignored.
     */
    private static void addSortingFields(@NotNull String sorting, @NotNull List<String> fieldIds) {
        for (String sort : JSSharedUtil.splitStringSimple(sorting, " ")) {
            if (sort != null && !sort.isEmpty()) {
                final boolean descending = sort.startsWith("~");
                if (descending) {
                    sort = sort.substring(1);
                }
                if (!sort.isEmpty() && !fieldIds.contains(sort)) {
                    fieldIds.add(sort);
                }
            }
        }
    }

    /**
     * Same as queryForTable, except that extra columns and sort keys are forced in. A forced
     * column already in the configuration keeps its configured form, and new ones are appended as
     * visible. Each forced sort key is inserted at the front, so forced keys [a, b] give [b, a,
     * configured keys...]. The forced lists are returned as the defaults, and one of them is null
     * when the caller supplied that part.
     */
    public static JSUIOTableData queryForTableWithForcedColumns(String query, String revision, String sorting, List fieldIds,
            int fullLoadCount,
            boolean readOnly, IScope scope,
            List<ExtParameterColumns.ColumnInfo> columns,
            List<ExtParameterSorting.ColumnInfo> sortingColumns) {
        TableConfig config = null;
        ArrayList<JSTableSortColumn> forcedSortColumns = null;
        ArrayList<JSTableColumn> forcedColumns = null;
        if (sorting == null || fieldIds == null) {
            config = readTableConfig(scope);
            if (fieldIds == null) {
                forcedColumns = new ArrayList<>(config.columns);
                List columnIds = convertColumnsToFieldIds(forcedColumns);
                if (columns != null) {
                    for (ExtParameterColumns.ColumnInfo columnInfo : columns) {
                        if (columnIds.contains(columnInfo.id)) {
                            // do not enforce existing columns
                            continue;
                        }
                        // column is not in the list - force new column
                        forcedColumns.add(new JSTableColumn(columnInfo.id,
                                null, columnInfo.width, true, true));
                    }
                }
                fieldIds = convertColumnsToFieldIds(forcedColumns);
            }
            if (sorting == null) {
                forcedSortColumns = new ArrayList<>(config.sortColumns);
                if (sortingColumns != null) {
                    for (ExtParameterSorting.ColumnInfo columnInfo : sortingColumns) {
                        forcedSortColumns.add(0, new JSTableSortColumn(
                                columnInfo.id, columnInfo.ascendingSort));
                    }
                }
                sorting = convertSortColumnsToSortString(forcedSortColumns);
            }
        }
        addDefaultFields(fieldIds);
        // always lazy
        fullLoadCount = 0;
        JSUIOTableData result = PObjectTableDataProvider.queryInstances(
                "WorkItem", query, sorting, fieldIds, Collections.EMPTY_LIST,
                fullLoadCount, readOnly, scope, null, revision);
        if (config != null) {
            result.defaultColumns = forcedColumns;
            result.defaultSortColumns = forcedSortColumns;
        }
        return result;
    }

    /**
     * Type and ID are added when missing, so every row can be identified and shown with its type.
     * A null list is left as it is.
     */
    public static void addDefaultFields(List<String> fieldIds) {
        if (fieldIds != null) {
            if (!fieldIds.contains("type")) {
                fieldIds.add("type");
            }
            if (!fieldIds.contains("id")) {
                fieldIds.add("id");
            }
        }
    }

    /**
     * Writes the columns in order, with "~" before each descending key, then appends created and
     * ID in descending order when the columns did not already use them. For example, [priority
     * ascending, id descending] gives "priority ~id ~created".
     */
    public static String convertSortColumnsToSortString(List sortColumns) {
        List defaultSortingKeys = new ArrayList();
        defaultSortingKeys.add("created");
        defaultSortingKeys.add("id");

        boolean first = true;
        StringBuffer buf = new StringBuffer();
        for (Iterator iterator = sortColumns.iterator(); iterator.hasNext();) {
            JSTableSortColumn column = (JSTableSortColumn) iterator.next();
            if (first) {
                first = false;
            } else {
                buf.append(' ');
            }
            if (!column.ascending) {
                buf.append('~');
            }
            buf.append(column.getKey());
            defaultSortingKeys.remove(column.getKey());
        }

        // remaining default keys are always sorted descending
        for (Iterator iter = defaultSortingKeys.iterator(); iter.hasNext();) {
            String element = (String) iter.next();
            if (first) {
                first = false;
            } else {
                buf.append(' ');
            }
            buf.append('~');
            buf.append(element);
        }
        String sorting = buf.toString();
        return sorting;
    }

    /**
     * Takes the visible column keys in order and then appends the rendering fields of an empty
     * JSWorkItem that are not already present, so hidden columns are not loaded unless rendering
     * needs them.
     */
    public static List convertColumnsToFieldIds(List columns) {
        List result = new ArrayList();
        for (Iterator iter = columns.iterator(); iter.hasNext();) {
            JSTableColumn column = (JSTableColumn) iter.next();
            if (column.visible) {
                result.add(column.getKey());
            }
        }

        // add fields that are needed for rendering and are not in columns
        List idsForRendering = new ArrayList(new JSWorkItem().getFieldIdsForRendering());
        idsForRendering.removeAll(result);
        result.addAll(idsForRendering);

        return result;
    }

    /**
     * Returns the stored table settings for the scope, or the built-in defaults when none are
     * stored. Empty column or sort lists in stored settings are replaced by the defaults. Every
     * column is then rebuilt with the label of the matching available column (null for an unknown
     * key) and keeps its stored width and visibility.
     */
    public static TableConfig readTableConfig(IScope scope) {
        TableConfig result = null;
        IConfig configuration = configService.getReadConfiguration(
                "com.cydevia.tracker.tableSettings",
                PObjectDataProvider.scopeToContextId(scope));

        if (configuration != null) {
            result = (TableConfig) configuration.getData();
        }
        if (result != null) {
            TableConfig defaultTableConfiguration = getDefaultTableConfiguration();
            if (result.columns == null || result.columns.size() == 0) {
                result.columns = defaultTableConfiguration.columns;
            }
            if (result.sortColumns == null || result.sortColumns.size() == 0) {
                result.sortColumns = defaultTableConfiguration.sortColumns;
            }

            List availableColumns = new ArrayList(PObjectTableDataProvider.getAvailableColumns(
                    "WorkItem", scope).values());
            Map map = new HashMap();
            for (Iterator iter = availableColumns.iterator(); iter.hasNext();) {
                JSTableColumn column = (JSTableColumn) iter.next();
                map.put(column.getKey(), column);
            }

            ArrayList<JSTableColumn> columnsWithLabels = new ArrayList<>();
            for (Object element : result.columns) {
                JSTableColumn column = (JSTableColumn) element;
                String key = column.getKey();
                JSTableColumn availableColumn = (JSTableColumn) map.get(key);
                String label = availableColumn != null ? availableColumn
                        .getLabel() : null;
                columnsWithLabels.add(new JSTableColumn(key, label,
                        column.width, true, column.visible));
            }
            result.columns = columnsWithLabels;
            return result;
        } else {
            return getDefaultTableConfiguration();
        }
    }

    /**
     * Built-in column set; the boolean last argument marks the initially visible columns. Sorting
     * is by created, then ID, both descending.
     */
    private static TableConfig getDefaultTableConfiguration() {
        TableConfig result = new TableConfig();
        result.columns = new ArrayList();
        result.columns.add(new JSTableColumn("id", null, 90, true, true));
        result.columns.add(new JSTableColumn("project", null, 90, true,
                false));
        result.columns.add(new JSTableColumn("title", null, 260, true,
                true));
        result.columns
                .add(new JSTableColumn("priority", null, 80, true, true));
        result.columns
                .add(new JSTableColumn("severity", null, 80, true, true));
        result.columns.add(new JSTableColumn("status", null, 70, true,
                true));
        result.columns.add(new JSTableColumn("resolution", null, 90, true,
                true));
        result.columns.add(new JSTableColumn("author", null, 90, true,
                true));
        result.columns.add(new JSTableColumn("assignee", null, 90, true,
                true));
        result.columns
                .add(new JSTableColumn("type", null, 90, true, false));
        result.columns.add(new JSTableColumn("timePoint", null, 90, true,
                true));
        result.columns.add(new JSTableColumn("dueDate", null, 90, true,
                false));
        result.columns.add(new JSTableColumn("initialEstimate", null, 90,
                true, false));
        result.columns.add(new JSTableColumn("timeSpent", null, 90, true,
                false));
        result.columns.add(new JSTableColumn("remainingEstimate", null,
                90, true, true));
        result.columns.add(new JSTableColumn("created", null, 90, true,
                true));

        result.columns.add(new JSTableColumn("updated", null, 90, true,
                true));

        result.columns.add(new JSTableColumn("plannedStart", null, 90,
                true, false));

        result.columns.add(new JSTableColumn("plannedEnd", null, 90, true,
                false));

        result.sortColumns = new ArrayList();
        result.sortColumns
                .add(new JSTableSortColumn("created", false));
        result.sortColumns.add(new JSTableSortColumn("id", false));
        return result;
    }

    public static void saveTableConfig(final IScope scope,
            final ArrayList<JSTableColumn> columns,
            final ArrayList<JSTableSortColumn> sortingColumns,
            final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(saveTableConfig(scope, columns, sortingColumns));
            }
        });
    }

    /**
     * Stores the columns and sorting as the table settings of the scope's context and always
     * reports TRUE; a failure in the configuration service propagates instead.
     */
    public static Boolean saveTableConfig(IScope scope,
            ArrayList<JSTableColumn> columns,
            ArrayList<JSTableSortColumn> sortingColumns) {
        TableConfig config = new TableConfig();
        config.columns = columns;
        config.sortColumns = sortingColumns;

        configService.saveConfiguration("com.cydevia.tracker.tableSettings",
                PObjectDataProvider.scopeToContextId(scope), config);
        return Boolean.TRUE;
    }

    public static void getDuplicateWorkitemTemplate(final String projectId,
            final String typeId, final String uri,
            final DuplicateConfiguration duplicateConfiguration,
            final List fieldIds, final String uiRole,
            final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getDuplicateWorkitemTemplate(projectId,
                        typeId, uri, duplicateConfiguration, fieldIds, uiRole));
            }
        });
    }

    public static void getDuplicateWorkitemTemplate2(
            final JSDuplicateAction action, final String uri,
            final String uiRole, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getDuplicateWorkitemTemplate2(action, uri,
                        uiRole));
            }
        });
    }

    /**
     * Builds a create template in the action's target scope and type, then copies the chosen
     * fields from the source item loaded in full. Custom fields go through copyCustomField, and
     * other fields are copied with secure comments filtered out. Copying attachments requests a
     * full attachment copy at save time. Copying only the description requests an images-only
     * copy. Finally every list entry is marked as newly added.
     */
    public static JSWorkItem getDuplicateWorkitemTemplate2(
            JSDuplicateAction action, String uri, String uiRole) {
        JSWorkItem result = getWorkitemTemplate(action.targetScope.getProjectId(), action.type.id,
                action.targetScope.getDSPath(), null, null, true, uiRole);
        JSWorkItem oldData = (JSWorkItem) PObjectDataProvider.loadInstance(uri,
                null, null, null, false, false, uiRole); // all fields

        if (action.copyFields != null) {
            for (Object element : action.copyFields) {
                String id = (String) element;
                if (oldData.getCustomFieldIds() != null
                        && oldData.getCustomFieldIds().contains(id)) {
                    copyCustomField(result, oldData, id);
                } else {
                    result.setValue(id, visitAndUpdateValue(id, oldData.getValue(id)));
                }
            }
            // Attachments take priority: when both fields are copied, only the full-copy URI is
            // set.
            if (action.copyFields.contains("attachments")) {
                result.duplicateWIUri = uri;
            } else if (action.copyFields.contains("description")) {
                result.duplicateWIUriImages = uri;
            }
        }

        // title prefix and suffix are applied after the fields were copied
        if (action.titlePrefix != null || action.titleSuffix != null) {
            // The title is taken from the source even if it was not among the copied fields. With
            // prefix "Copy of " and title "Login fails", the result is "Copy of Login fails".
            result.setTitle(oldData.getTitle());

            if (action.titlePrefix != null) {
                result.setTitle(action.titlePrefix + result.getTitle());
            }
            if (action.titleSuffix != null) {
                result.setTitle(result.getTitle() + action.titleSuffix);
            }
        }

        handleListFields(result);
        return result;
    }

    /**
     * Builds a duplicate by starting from a create template and copying the source's standard
     * fields over it, under the configuration's rules. It then restores the template's type and
     * project, removes the URI, ID and updated time, and links the duplicate to the original with
     * a relates_to link. Status is made read-only with no choices, so the new item's status is not
     * chosen on the form.
     */
    public static JSWorkItem getDuplicateWorkitemTemplate(String projectId,
            String typeId, String uri,
            DuplicateConfiguration configuration, List fieldIds, String uiRole) {

        JSWorkItem newData = getWorkitemTemplate(projectId, typeId, null, fieldIds,
                null, true, uiRole);

        JSWorkItem oldData = (JSWorkItem) PObjectDataProvider.loadInstance(uri,
                null, null, null, false, false, uiRole); // all
        // fields
        newData.setAllowedValues("status", new ListAllowedValues(new ArrayList()));
        newData.setReadOnly("status");

        newData.duplicateWIUri = uri;

        JSEnumOption newType = newData.getType();
        JSProject newProject = newData.getProject();
        Set oldFieldIds = oldData.getFieldIds();
        Set oldCustomFieldIds = oldData.getCustomFieldIds();
        Set newCustomFieldIds = newData.getCustomFieldIds();

        if (oldCustomFieldIds == null) {
            oldCustomFieldIds = new HashSet();
        }

        if (newCustomFieldIds == null) {
            newCustomFieldIds = new HashSet();
        }
        // Custom fields are taken out of the standard field list here and copied later through
        // convertCustomFields, which converts them to the new item's editors.
        oldFieldIds.removeAll(oldCustomFieldIds);

        for (Iterator iter = oldFieldIds.iterator(); iter.hasNext();) {
            String id = (String) iter.next();
            Object value = oldData.getValue(id);
            // A null configuration copies everything. Otherwise status, previous status,
            // resolved-on and resolution are copied only when status duplication is enabled, and
            // author and created only when author duplication is enabled. Null source values never
            // overwrite template values.
            if ((configuration == null || configuration
                    .duplicateStatusResolvedOn())
                    || (!"status".equals(id) && !"previousStatus".equals(id)
                    && !"resolvedOn".equals(id) && !"resolution"
                    .equals(id))) {
                if ((configuration == null || configuration
                        .duplicateAuthorCreated())
                        || (!"author".equals(id) && !"created".equals(id))) {
                    if (value != null) {
                        newData.setValue(id, visitAndUpdateValue(id, value));
                    }
                }
            }
        }

        // Custom field copying is on unless the system property
        // "workitem.duplicate.donotduplicatecustomfields" is true.
        boolean duplicateCustomFields = !Boolean.getBoolean("workitem.duplicate.donotduplicatecustomfields");
        if (duplicateCustomFields) {
            convertCustomFields(newData, oldData, oldCustomFieldIds);
        } else {
            logger.debug("duplicating of custom fields disabled");
        }

        // restore the values
        newData.setType(newType);
        newData.setProject(newProject);
        newData.setUri(null);

        if (configuration != null) {
            if (!configuration.duplicateApprovals()) {
                newData.setValue("approvals", null);
            }
            if (!configuration.duplicateComments()) {
                newData.setValue("comments", null);
            }
            if (!configuration.duplicateLinkedRevisions()) {
                newData.setValue("linkedRevisions", null);
            }
            if (!configuration.duplicateWorkRecordsTimeSpentRemainingEstimate()) {
                newData.setValue("workRecords", null);
                newData.setValue("timeSpent", null);
                newData.setValue("remainingEstimate", null);
            }
        }

        newData.setValue("id", null); // reset ID
        newData.setValue("updated", null); // reset updated

        handleListFields(newData);

        // When the target project differs, live links in rich text are made absolute against the
        // source project so they keep pointing at the same items.
        if (!projectId.equals(oldData.getProjectId())) {
            handleRelativeLinks(newData, oldData.getProjectId());
        }

        // Only when the source has a linked items value: back links are dropped, and a new
        // relates_to link to the original item is added and marked as added so the save creates
        // it.
        List linkedWIs = (List) newData.getValue("linkedWorkItems");
        if (linkedWIs != null) {
            List filtered = new ArrayList();
            for (Iterator iter = linkedWIs.iterator(); iter.hasNext();) {
                JSLinkedWorkItem linkedWI = (JSLinkedWorkItem) iter.next();
                if (!linkedWI.backLink) {
                    filtered.add(linkedWI);
                }
            }
            JSLinkedWorkItem wii = new JSLinkedWorkItem(new JSLinkRoleOpt(
                    "relates_to", "relates to", null), oldData.getUri(),
                    oldData, false, null, false);
            wii.setAdded(true);

            filtered.add(wii);
            newData.setValue("linkedWorkItems", filtered);
        }

        return newData;
    }

    /**
     * For each HTML text field, the HTML is parsed, every span is passed to the renderer to make
     * live links absolute relative to the given project, and only the body content is written
     * back, with the original lossy flag kept.
     */
    private static void handleRelativeLinks(@NotNull JSWorkItem newData, @NotNull String projectId) {
        newData.getFieldIds().forEach(id -> {
            Object value = newData.getValue(id);
            if (value != null && value instanceof JSText && ((JSText) value).isHtml()) {
                JSText text = (JSText) value;
                Document doc = HTMLHelper.parseHTMLAsDOM(text.getText());
                List<Element> spans = DOMHelper.getElements(doc
                        .getElementsByTagName("span"));
                spans.stream().forEach(
                        span -> RenderingProvider.getInstance().absolutizeLiveLink(span, projectId));
                try {
                    String outputDocumentHtml = HTMLHelper.convertToHTMLString(doc);
                    newData.setValue(id, new JSText(HTMLHelper.getHTMLBodyContent(outputDocumentHtml), true, text.isLossy()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

    }

    /**
     * Only comments are changed; every other value is returned unchanged. The comment list is
     * copied, then secure comments are removed, along with any comment whose title contains the
     * secure approval text. That text comes from the "secure.approvals.comment" system property,
     * or the localized default, with "$user" removed.
     */
    private static Object visitAndUpdateValue(String id, Object value) {
        if ("comments".equals(id)) {
            value = new ArrayList((List) value);

            for (Iterator iterator = ((List) value).iterator(); iterator
                    .hasNext();) {
                JSComment comment = (JSComment) iterator.next();
                if (comment.secure) {
                    iterator.remove();
                } else {
                    String secureApprovalsComment = System.getProperty("secure.approvals.comment", Localization.getString("dialog.secure.comment"));
                    if (secureApprovalsComment != null && comment.getTitle() != null) {
                        secureApprovalsComment = secureApprovalsComment.replace("$user", "");
                        if (comment.getTitle().contains(secureApprovalsComment)) {
                            iterator.remove();
                        }
                    }
                }
            }
            return value;
        }
        return value;
    }

    /**
     * Every list entry apart from attachments is flagged as added, so saving the new item creates
     * it instead of treating it as already stored. Comments also lose their URIs, so they are
     * created as new comments.
     */
    private static void handleListFields(JSWorkItem newData) {
        for (String id : newData.getFieldIds()) {
            Object value = newData.getValue(id);
            if (value instanceof List) {
                List list = (List) value;
                for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                    Object item = iterator.next();
                    if (item instanceof IJSListItem
                            && !(item instanceof JSAttachment)) {
                        // all list item but attachments
                        IJSListItem lItem = (IJSListItem) item;
                        lItem.setAdded(true);
                    }
                    if (item instanceof JSComment) {
                        JSComment com = (JSComment) item;
                        com.setUri(null);
                    }
                }
            }
        }
    }

    /**
     * Copies the values of the given custom fields of <code>oldData</code>
     * to <code>newData</code>, converting them to the new editors.
     */
    public static void convertCustomFields(JSWorkItem newData, JSWorkItem oldData, Set oldCustomFieldIds) {

        if (oldCustomFieldIds == null) {
            return;
        }

        Iterator iter = oldCustomFieldIds.iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            copyCustomField(newData, oldData, id);
        }
    }

    /**
     * matchin custom fields are copied, we shall know at this moment if the
     * custom field is selector and multiselector
     *
     * @param newData
     * @param oldData
     * @param id
     */
    private static void copyCustomField(JSWorkItem newData, JSWorkItem oldData, String id) {
        Object value = oldData.getValue(id);
        Set newCustomFieldIds = newData.getCustomFieldIds();
        if (value != null) {
            if (newCustomFieldIds == null || !newCustomFieldIds.contains(id)) {
                // copy custom field to prototype
                newData.setCustom(id);
                newData.setLabel(id, id);
                newData.setEditorEnum(id, JSEditorEnum.JSTextEditor);
            }
            JSEditorEnum newEditor = newData.getEditorEnum(id);
            JSEditorEnum oldEditor = oldData.getEditorEnum(id);

            if (newEditor != null && !newEditor.equals(oldEditor)) {
                switch (newEditor) {
                case RichTextEditorBridge:
                    convertForRichTextEditor(newData, id, value);
                    break;
                case JSCurencyEditor:
                    convertForCurencyEditor(newData, id, value);
                    break;
                case JSFloatEditor:
                    convertForFloatEditor(newData, id, value);
                    break;
                case JSIntegerEditor:
                    convertForIntegerEditor(newData, id, value);
                    break;
                case JSTextEditor:
                    convertForTextEditors(newData, id, value);
                    break;
                case JSTimeEditor:
                    convertForTimeEditor(newData, id, value);
                    break;
                case JSBooleanEditor:
                    convertForBooleanEditor(newData, id, value);
                    break;
                case JSDateTimeEditor:
                case JSCalendarEditor:
                    convertForCalendarEditor(newData, id, value,
                            (newEditor == JSEditorEnum.JSDateTimeEditor));
                    break;
                case JSDurationEditor:
                    convertForDurationEditor(newData, id, value);
                    break;
                case JSSelector:
                    convertForSelector(newData, id, value);
                    break;
                case JSTextAreaEditor:
                    convertForTextAreaEditor(newData, id, value);
                    break;
                case MultiSelector:
                    convertForMultiSelector(newData, id, value);
                    break;
                default:
                    break;
                }
            } else {
                if (newEditor != null) {
                    switch (newEditor) {
                    case RichTextEditorBridge:
                        newData.duplicateWIUriImages = oldData.getUri();
                        newData.setValue(id, value);
                        break;
                    case JSSelector:
                        matchSelectorData(newData, id, value);
                        break;
                    case MultiSelector:
                        matchMultiSelectorData(newData, id, value);
                        break;
                    default:
                        newData.setValue(id, value);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps each selected option that the target's allowed values contain, replacing it with the
     * target's option object. Options not found are dropped from the value and listed, with their
     * count, in a field message. For example, [a, x] with only a allowed stores [a] and reports x.
     */
    private static void matchMultiSelectorData(JSWorkItem newData, String id, Object value) {
        List v = (List) value;

        if (v != null) {
            List result = new ArrayList();
            List notFound = new ArrayList();

            IAllowedValues allowedValues = getAllowedValues(newData, id);

            for (Iterator i = v.iterator(); i.hasNext();) {
                JSEnumOption cValue = (JSEnumOption) i.next();
                boolean conversionDone = false;
                if (allowedValues != null && allowedValues.get() != null) {
                    for (IJSUIValue element : allowedValues.get()) {
                        JSEnumOption iValue = (JSEnumOption) element;
                        if (iValue.id.equals(cValue.id)) {
                            result.add(iValue);
                            conversionDone = true;
                        }
                    }
                }

                if (!conversionDone) {
                    notFound.add(cValue);
                }
            }

            if (notFound.size() > 0) {
                String values = getValueAsString(notFound);
                newData
                        .setFieldMessage(
                                id,
                                Localization
                                        .getString(
                                                "form.workitem.message.valuesNotFoundInCurrentConfiguration",
                                                notFound.size() + "") + Localization.getString("definition.colon")
                                        + " " + values);
            }
            newData.setValue(id, result);
        }
    }

    /**
     * Stores the target's option with the same ID. When none exists, the field's current value in
     * the new data stays untouched and a message names the missing ID.
     */
    private static void matchSelectorData(JSWorkItem newData, String id,
            Object value) {
        if (value != null) {
            JSEnumOption v = (JSEnumOption) value;

            IAllowedValues allowedValues = getAllowedValues(newData, id);

            boolean conversionDone = false;
            if (allowedValues != null && allowedValues.get() != null) {
                for (IJSUIValue element : allowedValues.get()) {
                    JSEnumOption iValue = (JSEnumOption) element;
                    if (iValue.id.equals(v.id)) {
                        newData.setValue(id, iValue);
                        conversionDone = true;
                        break;
                    }
                }
            }

            if (!conversionDone) {
                newData.setFieldMessage(id, Localization
                        .getString("form.workitem.message.valueNotFoundInCurrentConfiguration")
                        + Localization.getString("definition.colon")
                        + " "
                        + v.id);
            }
        }
    }

    /**
     * A single option becomes a one-element list with the matching allowed option flagged as
     * added. When there is no match, a message is set and an added placeholder option is stored,
     * using the ID as its label, so the value survives. Any other value is turned into text and
     * handled as a comma-separated list of IDs.
     */
    private static void convertForMultiSelector(JSWorkItem newData, String id, Object value) {

        if (value instanceof JSEnumOption) {
            JSEnumOption v = (JSEnumOption) value;
            IAllowedValues allowedValues = getAllowedValues(newData, id);
            List result = new ArrayList();
            if (allowedValues != null && allowedValues.get() != null) {
                for (IJSUIValue element : allowedValues.get()) {
                    JSEnumOption enumValue = (JSEnumOption) element;
                    if (enumValue.id.equals(v.id)) {
                        enumValue.setAdded(true);
                        result.add(enumValue);
                        break;
                    }
                }
            }
            if (result.size() == 0) {
                newData
                        .setFieldMessage(
                                id,
                                Localization
                                        .getString("form.workitem.message.valueNotFoundInCurrentConfiguration")
                                        + Localization.getString("definition.colon")
                                        + " " + v.getLabel());
                JSEnumOption newEnum = new JSEnumOption(v.id, v.id, null);
                newEnum.setAdded(true);
                result.add(newEnum);
            }
            newData.setValue(id, result);

        } else {
            convertForMultiSelectorFromString(newData, id, getValueAsString(value).trim());
        }
    }

    /**
     * Splits on commas and trims each ID. Matched IDs are removed from the working list, so what
     * remains at the end are the IDs not found. For "a, b, x" with only a and b allowed, all three
     * are stored as added options, x as a placeholder, and the message reports one value, x. An
     * empty input still yields one element, the empty string, handled like any other ID.
     */
    private static void convertForMultiSelectorFromString(JSWorkItem newData, String id, String v) {
        List result = new ArrayList();
        IAllowedValues allowedValues = getAllowedValues(newData, id);
        List<String> splited = new ArrayList(Arrays.asList(v.split(",")));
        for (Iterator<String> iterator = splited.iterator(); iterator.hasNext();) {
            String enumId = iterator.next().trim();
            JSEnumOption foundEnum = null;
            if (allowedValues != null && allowedValues.get() != null) {
                for (IJSUIValue element : allowedValues.get()) {
                    JSEnumOption enumValue = (JSEnumOption) element;
                    if (enumValue.id != null && enumValue.id.equals(enumId)) {
                        foundEnum = enumValue;
                        iterator.remove();
                        break;
                    }
                }
            }

            if (foundEnum == null) {
                foundEnum = new JSEnumOption(enumId, enumId, null);
            }

            foundEnum.setAdded(true);
            result.add(foundEnum);
        }

        if (splited.size() > 0) {
            newData.setFieldMessage(
                    id,
                    Localization.getString(
                            "form.workitem.message.valuesNotFoundInCurrentConfiguration", splited.size() + "")
                            + Localization.getString("definition.colon")
                            + " "
                            + JSRendererFactory.getInstance().getLabel(
                                    splited));
        }
        newData.setValue(id, result);
    }

    /**
     * A list takes the first allowed match. Any other value is turned into trimmed text and
     * matched by ID; when it does not match, a placeholder option with that ID is stored and a
     * message names it.
     */
    private static void convertForSelector(JSWorkItem newData, String id,
            Object value) {
        if (value instanceof List) {
            convertForSelectorFromList(newData, id, value);
        } else {
            String v = getValueAsString(value).trim();
            boolean found = false;
            IAllowedValues allowedValues = getAllowedValues(newData, id);
            if (allowedValues != null && allowedValues.get() != null) {
                for (IJSUIValue element : allowedValues.get()) {
                    JSEnumOption enumValue = (JSEnumOption) element;
                    if (enumValue.id.equals(v)) {
                        newData.setValue(id, enumValue);
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                newData.setValue(id, new JSEnumOption(v, v, null));
                newData.setFieldMessage(id, Localization
                        .getString("form.workitem.message.valueNotFoundInCurrentConfiguration")
                        + Localization.getString("definition.colon")
                        + " "
                        + v);
            }
        }
    }

    /**
     * Walks the list until one element matches an allowed option and stores that option as the
     * single value. For example, [x, a, b] with a allowed stores a and stops. The elements that
     * were not used, here x and b, are counted and named in a values-not-converted message.
     */
    private static void convertForSelectorFromList(JSWorkItem newData, String id, Object value) {
        List v = (List) value;

        if (v != null) {
            IAllowedValues allowedValues = getAllowedValues(newData, id);
            List notFound = new ArrayList();
            notFound.addAll(v);

            if (allowedValues != null && allowedValues.get() != null) {
                for (Object object : v) {
                    JSEnumOption element = (JSEnumOption) object;
                    for (IJSUIValue element2 : allowedValues.get()) {
                        JSEnumOption enumValue = (JSEnumOption) element2;
                        if (enumValue.id.equals(element.id)) {
                            newData.setValue(id, enumValue);
                            notFound.remove(element);
                            break;
                        }
                    }

                    if (notFound.size() < v.size()) {
                        break;
                    }
                }
            }

            if (notFound.size() > 0) {
                String values = getValueAsString(notFound);
                newData
                        .setFieldMessage(
                                id,
                                Localization
                                        .getString(
                                                "form.workitem.message.valuesNotConverted",
                                                notFound.size() + "") + Localization.getString("definition.colon")
                                        + " " + values);
            }
        }
    }

    /**
     * Allowed values that load lazily on the client are loaded here on the server through their
     * loader, so matching can compare against the real options.
     */
    private static IAllowedValues getAllowedValues(JSWorkItem newData, String id) {
        IAllowedValues allowedValues = newData.getAllowedValues(id);
        if (allowedValues != null && allowedValues.isLazyLoaded()) {
            LazyLoadedAllowedValues lazy = (LazyLoadedAllowedValues) allowedValues;
            return AllowedValuesServerLoader.load(lazy.getLoader());
        }
        return allowedValues;
    }

    /**
     * Strings pass through, HTML text becomes plain text, and an option gives its ID. Collections
     * are joined recursively with ", ", so [a, b] gives "a, b". Anything else goes through the
     * renderer's label. A null result becomes "", and an empty collection also gives "".
     */
    private static String getValueAsString(Object value) {
        String result = null;
        if (value instanceof String) {
            result = (String) value;
        } else if (value instanceof JSText) {
            JSText v = (JSText) value;
            if (v.isHtml()) {
                v = new JSText(HTMLHelper.convertHTMLToPlain(v.getText()),
                        false, false);
            }
            result = v.getText();
        } else if (value instanceof JSEnumOption) {
            JSEnumOption v = (JSEnumOption) value;
            result = v.id;
        } else if (value instanceof Collection) {
            Collection collection = (Collection) value;
            for (Object object : collection) {
                if (result == null) {
                    result = "";
                } else {
                    result += ", ";
                }
                result += getValueAsString(object);
            }
        } else {
            result = JSRendererFactory.getInstance().getLabel(value);
        }
        return result != null ? result : "";
    }

    /**
     * Accepts any text Float can parse and stores the normalized string, so "12.50" is stored as
     * "12.5". Anything else clears the value and sets a not-converted message.
     */
    private static void convertForCurencyEditor(JSWorkItem newData, String id,
            Object value) {
        String string = getValueAsString(value).trim();
        try {
            Float fValue = Float.valueOf(string);
            newData.setValue(id, fValue.toString());
        } catch (Exception e) {
            newData.setValue(id, null);
            addSimpleNotConvertedMessage(newData, id, string);
        }
    }

    /**
     * Booleans become 1 or 0, and floats are truncated toward zero, so 2.9 gives 2. Other values
     * must parse as an integer: "12" works, while "1.5" clears the value and sets a message.
     */
    private static void convertForIntegerEditor(JSWorkItem newData, String id,
            Object value) {

        if (value instanceof Boolean) {
            Boolean v = (Boolean) value;
            newData.setValue(id, new Integer(v.booleanValue() ? 1 : 0));
        } else if (value instanceof Float) {
            Float v = (Float) value;
            newData.setValue(id, new Integer(v.intValue()));
        } else {
            String string = getValueAsString(value).trim();
            try {
                newData.setValue(id, Integer.valueOf(string));
            } catch (Exception e) {
                newData.setValue(id, null);
                addSimpleNotConvertedMessage(newData, id, string);
            }
        }
    }

    /**
     * Booleans become "1" or "0". Other text is only checked with Float.valueOf and stored exactly
     * as written, so "1.50" stays "1.50".
     */
    private static void convertForFloatEditor(JSWorkItem newData, String id,
            Object value) {
        if (value instanceof Boolean) {
            Boolean v = (Boolean) value;
            newData.setValue(id, v.booleanValue() ? "1" : "0");
        } else {

            String string = getValueAsString(value).trim();
            try {
                Float.valueOf(string);
                newData.setValue(id, string);
            } catch (NumberFormatException e) {
                newData.setValue(id, null);
                addSimpleNotConvertedMessage(newData, id, string);
            }
        }
    }

    /**
     * Parses the text as a Duration with the boolean flag set; a value that cannot be parsed is
     * cleared and gets a message.
     */
    private static void convertForDurationEditor(JSWorkItem newData, String id,
            Object value) {
        String string = getValueAsString(value).trim();
        try {
            newData.setValue(id, new Duration(string, true));
        } catch (Exception e) {
            newData.setValue(id, null);
            addSimpleNotConvertedMessage(newData, id, string);
        }
    }

    /**
     * Only Boolean values carry over. Anything else is cleared, and the message shows the
     * lower-case text of the original.
     */
    private static void convertForBooleanEditor(JSWorkItem newData, String id,
            Object value) {
        if (value instanceof Boolean) {
            newData.setValue(id, value);
        } else {
            newData.setValue(id, null);
            String string = getValueAsString(value).trim().toLowerCase();
            addSimpleNotConvertedMessage(newData, id, string);
        }
    }

    /**
     * Empty text clears the value with no message. Otherwise the text is parsed as a JSDate. A
     * date-only editor accepts the result only when it carries no time part, while the date-time
     * editor accepts any parsed date. Anything rejected is cleared and reported.
     */
    private static void convertForCalendarEditor(JSWorkItem newData, String id,
            Object value, boolean withTime) {
        String string = getValueAsString(value).trim();
        if (string.isEmpty()) {
            newData.setValue(id, null);
            return;
        }

        Date date = null;
        try {
            JSDate jsDate = JSDate.parseDate(string);
            date = jsDate != null ? jsDate.getDate() : null;
        } catch (Exception e) {
            // unable to parse
        }

        if (date != null && date.toString().length() != 0) {
            if (withTime || JSSharedUtil.isDateOnly(date)) {
                newData.setValue(id, date);
                return;
            }
        }
        newData.setValue(id, null);
        addSimpleNotConvertedMessage(newData, id, string);

    }

    /**
     * Empty text clears the value with no message. Text that parses as a time is stored as a
     * JSTimeOnly of the original text; anything else is cleared and reported.
     */
    private static void convertForTimeEditor(JSWorkItem newData, String id,
            Object value) {
        String string = getValueAsString(value).trim();
        if (string.isEmpty()) {
            newData.setValue(id, null);
            return;
        }

        Date date = null;
        try {
            date = JSSharedUtil.parseTime(string);
        } catch (NumberFormatException e) {
            // unable to parse
        }

        if (date != null && date.toString().length() != 0) {
            newData.setValue(id, new JSTimeOnly(string));
        } else {
            newData.setValue(id, null);
            addSimpleNotConvertedMessage(newData, id, string);
        }
    }

    /**
     * Lists become comma-joined text: options give their IDs, other UI values give their labels,
     * and anything else gives its toString. Booleans become the localized yes or no. Dates are
     * formatted as a date or a date and time, options give their ID, HTML text becomes plain text,
     * and other values use toString.
     */
    private static void convertForTextAreaEditor(JSWorkItem newData, String id,
            Object value) {
        if (value instanceof List) {
            List list = (List) value;
            String v = "";
            for (Object element : list) {
                if (!v.equals("")) {
                    v += ", ";
                }

                if (element instanceof JSEnumOption) {
                    JSEnumOption e = (JSEnumOption) element;
                    v += e.id;
                } else if (element instanceof IJSUIValue) {
                    IJSUIValue e = (IJSUIValue) element;
                    v += e.getLabel();
                } else {
                    v += element.toString();
                }
            }
            newData.setValue(id, v);
        } else {
            if (value instanceof Boolean) {
                Boolean v = (Boolean) value;
                newData.setValue(id, v.booleanValue() ? Localization.getString("definition.yes")
                        : Localization.getString("definition.no"));
            } else if (value instanceof Date) {
                Date v = (Date) value;
                newData.setValue(id, JSSharedUtil.formatDateOrDateAndTime(v));
            } else if (value instanceof JSEnumOption) {
                JSEnumOption v = (JSEnumOption) value;
                newData.setValue(id, v.id);
            } else if (value instanceof JSText) {
                JSText v = (JSText) value;
                if (v.isHtml()) {
                    v = new JSText(
                            HTMLHelper.convertHTMLToPlain(v.getText()),
                            false, false);
                }
                newData.setValue(id, v.getText());
            } else {
                newData.setValue(id, value.toString());
            }
        }
    }

    /**
     * Text editors hold a single line. Line breaks become spaces, so "line1\nline2" gives "line1
     * line2", and a message tells the user the text was joined. Values that are not text go
     * through the text-area conversion.
     */
    private static void convertForTextEditors(JSWorkItem newData, String id,
            Object value) {
        if (value instanceof JSText) {
            JSText v = (JSText) value;
            if (v.isHtml()) {
                v = new JSText(HTMLHelper.convertHTMLToPlain(v.getText()),
                        false, false);
            }
            String out = v.getText();
            if (out.indexOf("\n") != -1) {
                out = out.replaceAll("\n", " ").trim();
                newData.setFieldMessage(
                        id,
                        Localization.getString("form.workitem.message.originalTextJoinedToOneLine"));
            }
            newData.setValue(id, out);
        } else {
            // other data types are converted as for text area
            convertForTextAreaEditor(newData, id, value);
        }
    }

    /**
     * A JSText carries over unchanged. Other values are first converted as for a text area and
     * then wrapped as plain, non-HTML JSText; a null conversion result is left as null.
     */
    private static void convertForRichTextEditor(JSWorkItem newData, String id,
            Object value) {
        if (value instanceof JSText) {
            newData.setValue(id, value);
        } else {
            // other data types are converted as for text area
            convertForTextAreaEditor(newData, id, value);
            String convertedValue = (String) newData.getValue(id);
            if (convertedValue != null) {
                newData.setValue(id, new JSText(convertedValue, false, false));
            }
        }
    }

    /**
     * Writes the shared not-converted message, followed by a colon and the original value, so the
     * user can see what was lost.
     */
    private static void addSimpleNotConvertedMessage(JSWorkItem data,
            String key, String originalValue) {
        data.setFieldMessage(key, Localization
                .getString("form.workitem.message.valueNotConverted")
                + Localization.getString("definition.colon")
                + " "
                + originalValue);
    }

    public static void getDataForTableCustomization(final IScope scope,
            final IJSRPCCallback<TableConfigData> callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getDataForTableCustomization(scope));
            }
        });
    }

    /**
     * Collects what the table customization dialog needs: every available column for work items in
     * the scope, whether the user may modify the scope's context and so save a default, and the
     * names of the user's stored table configurations for that scope.
     */
    public static TableConfigData getDataForTableCustomization(IScope scope) {
        TableConfigData result = new TableConfigData();
        result.columns = new ArrayList(PObjectTableDataProvider
                .getAvailableColumns("WorkItem", scope).values());
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        result.canSaveAsDefault = administrationPolicy.canModify(contextId);

        TableConfigurations tableConfigurations = new ReadOnlyTransactionImpl()
                .getUserConfiguration(null).workitems()
                .tableConfigurations(new ScopeImpl(scope));
        result.columnsConfigurations = tableConfigurations
                .getConfigurationsNames().toArrayList();
        return result;
    }

    /**
     * Returns the creatable types and the modules of the project's "modules" space, with derived
     * modules filtered out when asked.
     */
    public static WorkitemTypesAndModules getWorkitemTypesAndModules(String projectId, boolean filterDerivedModules) {
        WorkitemTypesAndModules result = new WorkitemTypesAndModules();
        result.types = getWorkitemTypesForCreate(new ProjectScope(projectId));
        result.modules = ModulesDataProvider.listModules(new DSPathScope(projectId, "modules", true, false), null, null, filterDerivedModules);
        return result;
    }

    /**
     * Runs the duplication inside a WorkItemDuplicateContext, so WorkItemDuplicateContext.isIn()
     * is true for the whole run and the workflow reset and rich text updates take their
     * system-user paths.
     */
    public static String duplicateWorkItems(String projectId, String moduleDSPath, String type,
            ArrayList<String> wiUrisToDuplicate, DuplicateConfiguration configuration) {
        try (WorkItemDuplicateContext context = new WorkItemDuplicateContext()) {
            return duplicateWorkItemsInternal(projectId, moduleDSPath, type, wiUrisToDuplicate, configuration);
        }
    }

    /**
     * Creates one copy per source URI, in the given module or else in the project. It copies
     * fields under the configuration and collects problems into a report that is thrown once the
     * loop ends. It then retargets links between duplicated items, links each copy to its original
     * and rebuilds the module structure between the copies. One copy returns its URI; several
     * return a query such as "id:(A-1 A-2)".
     */
    public static String duplicateWorkItemsInternal(String projectId, String moduleDSPath, String type,
            ArrayList<String> wiUrisToDuplicate, DuplicateConfiguration configuration) {

        ArrayList<IWorkItem> result = new ArrayList<>();
        IModule module = null;
        if (projectId != null && moduleDSPath != null) {
            module = ModulesDataProvider.getModule(new DSPathScope(projectId, moduleDSPath, false, false));
        }
        // Insertion order is kept so links and structure are processed in the order the items were
        // duplicated.
        HashMap<IWorkItem, IWorkItem> oldToNew = new LinkedHashMap<>(); //before and after duplication
        String errorReport = "";
        for (String uri : wiUrisToDuplicate) {
            try {

                SubterraURI subterraURI = SubterraURI.getSubterraURI(uri);
                IWorkItem workItem = (IWorkItem) dataService
                        .getInstance(subterraURI);

                IModule originalModule = workItem.getModule();
                // A heading of a module cannot be duplicated; the error is recorded and the loop
                // stops, so later URIs are not processed.
                if (originalModule != null && originalModule.getHeadingWorkItemType().equals(workItem.getType())) {
                    errorReport += Localization.getString("dialog.duplicateWI.message.headingDenied") + "\n";
                    break;
                }

                IWorkItem duplicateWorkItem = null;

                ITrackerProject trackerProject = trackerService
                        .getTrackerProject(projectId);
                IEnumeration workItemTypeEnum = trackerProject
                        .getWorkItemTypeEnum();
                List allOptions = workItemTypeEnum
                        .getAllOptions();
                // The target type is the requested type, or else the project's option with the
                // source item's type ID. When neither exists, the error is recorded and the loop
                // stops.
                ITypeOpt typeForDuplicate = null;
                for (Iterator iterator = allOptions.iterator(); iterator
                        .hasNext(); ) {
                    ITypeOpt projectType = (ITypeOpt) iterator.next();
                    if (type != null) {
                        if (projectType.getId().equals(type)) {
                            typeForDuplicate = projectType;
                            break;
                        }
                    } else {
                        if (workItem.getType() != null && projectType.getId().equals(ObjectUtils.notNull(workItem.getType()).getId())) {
                            typeForDuplicate = projectType;
                            break;
                        }
                    }
                }

                if (typeForDuplicate == null) {
                    errorReport += Localization
                            .getString(
                                    "dialog.duplicateWI.message.typeNotFound",
                                    workItem.getType() != null ? ObjectUtils.notNull(workItem.getType()).getName() : "") + "\n";
                    break;
                } else {
                    // A module copy is created in the module, with its type, and the module is
                    // saved. A copy outside a module is created in the project and then given its
                    // type.
                    if (module != null) {
                        duplicateWorkItem = module.createWorkItem(typeForDuplicate.getId());
                        module.save();
                    } else {
                        duplicateWorkItem = trackerService
                                .createWorkItem(trackerProject);
                        duplicateWorkItem
                                .setType(typeForDuplicate);
                    }

                    // Each disabled configuration option adds its fields to the ignore set. A null
                    // configuration ignores nothing here, so every field is copied.
                    Set<String> ignoreFields = new HashSet<>();
                    if (configuration != null) {
                        if (!configuration.duplicateApprovals()) {
                            ignoreFields.add("approvals");
                        }
                        if (!configuration.duplicateAuthorCreated()) {
                            ignoreFields.add("author");
                            ignoreFields.add("created");
                        }
                        if (!configuration.duplicateComments()) {
                            ignoreFields.add("comments");
                        }
                        if (!configuration.duplicateLinkedRevisions()) {
                            ignoreFields.add("linkedRevisions");
                            ignoreFields.add("linkedRevisionsDerived");
                        }
                        if (!configuration.duplicateStatusResolvedOn()) {
                            ignoreFields.add("status");
                            ignoreFields.add("previousStatus");
                            ignoreFields.add("resolution");
                            ignoreFields.add("resolvedOn");
                        }
                        if (!configuration.duplicateWorkRecordsTimeSpentRemainingEstimate()) {
                            ignoreFields.add("workRecords");
                            ignoreFields.add("timeSpent");
                            ignoreFields.add("remainingEstimate");
                        }
                    }

                    // Type is always ignored, because it was set on the copy before the bulk copy.
                    ignoreFields.add("type");
                    // check approval permissions before copying
                    if (configuration != null && configuration.duplicateApprovals()) {
                        Collection approvals = workItem.getApprovals();
                        if (approvals != null) {
                            for (Iterator<IApprovalStruct> iterator1 = approvals
                                    .iterator(); iterator1.hasNext(); ) {
                                IApprovalStruct approval = iterator1.next();
                                trackerService.getTrackerPolicy()
                                        .checkCanApproveDisapprove(
                                                duplicateWorkItem,
                                                approval,
                                                approval.getStatus());
                            }
                        }
                    }

                    workItem.copyTo(duplicateWorkItem, null, ignoreFields,
                            true, null, null);

                    // The copy's derived linked revisions are cleared and each of the original's
                    // derived linked revisions is added again through addLinkedRevision.
                    if (configuration != null && configuration.duplicateLinkedRevisions()) {
                        // linked revisions
                        IPObjectList linkedRevisionsDerived = workItem.getLinkedRevisionsDerived();
                        ((IPObjectList) duplicateWorkItem.getValue("linkedRevisionsDerived")).clear();
                        for (Iterator iterator1 = linkedRevisionsDerived
                                .iterator(); iterator1.hasNext();) {
                            IRevision revision = (IRevision) iterator1.next();
                            duplicateWorkItem.addLinkedRevision(revision);
                        }
                    }

                    // Required custom fields left empty after the copy are reported. An empty
                    // collection counts as empty, like null. The message says whether the field
                    // was incompatible with the new type or simply empty.
                    Collection<String> customFieldsList = duplicateWorkItem
                            .getCustomFieldsList();
                    if (customFieldsList != null) {
                        for (String customKey : customFieldsList) {
                            ICustomField customFieldPrototype = duplicateWorkItem
                                    .getCustomFieldPrototype(customKey);
                            if (customFieldPrototype.isRequired()) {
                                Object customField = duplicateWorkItem
                                        .getCustomField(customKey);
                                boolean requiredEmpty = false;
                                if (customField instanceof Collection) {
                                    Collection colCustom = (Collection) customField;
                                    requiredEmpty = colCustom.isEmpty();
                                } else {
                                    requiredEmpty = customField == null;
                                }

                                if (requiredEmpty) {
                                    if (duplicateWorkItem
                                            .getIncompatibleCustomFieldsList()
                                            .contains(
                                                    customFieldPrototype
                                                            .getId())) {
                                        errorReport += Localization
                                                .getString(
                                                        "dialog.duplicateWI.message.requiredFieldIncompatible",
                                                        customFieldPrototype
                                                                .getName(),
                                                        workItem.getId());
                                    } else {
                                        errorReport += Localization
                                                .getString(
                                                        "dialog.duplicateWI.message.requiredFieldEmpty",
                                                        customFieldPrototype
                                                                .getName(),
                                                        workItem.getId());
                                    }
                                    errorReport += "\n";
                                }
                            }
                        }
                    }

                    // the workflow is reset when the new item has an initial action
                    // or the original status is not available for its type
                    List statuses = workItem.getProject().getStatusEnum().
                            getAvailableOptions(typeForDuplicate);

                    boolean statusFound = hasWorkItemOriginalStatus(workItem, statuses);
                    // The workflow is reset when the copy has an initial action or the original
                    // status is not allowed for the target type. Inside the duplicate context the
                    // reset runs as the system user.
                    if (duplicateWorkItem.getInitialAction() != null || !statusFound) {
                        if (WorkItemDuplicateContext.isIn()) {
                            IWorkItem duplicateWi = duplicateWorkItem;
                            securityService.doAsSystemUser(new PrivilegedAction<Void>() {
                                @Override
                                public Void run() {
                                    duplicateWi.resetWorkflow();
                                    return null;
                                }
                            });
                        } else {
                            duplicateWorkItem.resetWorkflow();
                        }
                    }
                    duplicateWorkItem.save();
                    oldToNew.put(workItem, duplicateWorkItem);
                    result.add(duplicateWorkItem);
                }

            } catch (URISyntaxException e) {
                logger.error(e);
            }
        }
        // All items already processed have been saved before the report is thrown.
        if (!errorReport.isEmpty()) {
            throw new UserFriendlyRuntimeException(
                    Localization.getString("dialog.duplicateWI.errors") + "\n\n" + errorReport);
        }

        // duplicate links to target module
        ILinkRoleOpt targetModuleStructureLinkRole = module != null ? module.getStructureLinkRole() : null;
        // redirect links between duplicated items to the duplicates and link each duplicate to its original
        for (IWorkItem old : oldToNew.keySet()) {
            IWorkItem duplicate = oldToNew.get(old);
            Collection linkedWIs = duplicate.getLinkedWorkItemsStructsDirect();
            for (Iterator<ILinkedWorkItemStruct> iterator = linkedWIs.iterator(); iterator.hasNext(); ) {
                ILinkedWorkItemStruct link = iterator.next();
                IWorkItem linkedItem = link.getLinkedItem();
                // A link that points at another duplicated original is switched to that original's
                // copy. For example, when A links B and both are copied, A's copy links B's copy.
                if (oldToNew.containsKey(linkedItem)) {
                    link.setValue("workItem", oldToNew.get(linkedItem));
                }
            }
            // The relates_to link to the original is added and saved as the system user.
            securityService.doAsSystemUser(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    duplicate.addLinkedItem(old, (ILinkRoleOpt) duplicate.getProject().getWorkItemLinkRoleEnum().wrapOption("relates_to"), null, false);
                    duplicate.save();
                    return null;
                }
            });
            // we also have to add it also to module structure tree structure
            if (targetModuleStructureLinkRole != null) {
                replicateStructure(module, targetModuleStructureLinkRole, oldToNew, old, duplicate);
            }
        }
        // Saves the module once, after every structure change made by replicateStructure.
        if (module != null) {
            module.save(); // will save the structureTree structure
        }

        // A single copy returns its URI. Otherwise the IDs are joined into a query such as
        // "id:(A-1 A-2)", and an empty result gives "id:()".
        if (result.size() == 1) {
            return result.iterator().next().getUri().toString();
        }
        String query = "id:(";
        for (Iterator<IWorkItem> iterator = result.iterator(); iterator
                .hasNext(); ) {
            IWorkItem wi = iterator.next();
            query += wi.getId();
            if (iterator.hasNext()) {
                query += " ";
            }
        }
        query += ")";

        return query;
    }

    /**
     * For each structure parent of the original that was also duplicated, places the copy's node
     * under the copy of that parent. The node is not added when the copy's node is already an
     * ancestor of the parent's node, because adding it would form a cycle in the tree.
     */
    private static void replicateStructure(IModule targetModule, ILinkRoleOpt targetModuleStructureLinkRole, HashMap<IWorkItem, IWorkItem> originalToDuplicate, IWorkItem original, IWorkItem duplicate) {
        IModule.IStructureNode duplicateNode = targetModule.getStructureNodeOfWI(duplicate);
        Collection<IWorkItem> originalParents = getWorkItemsLinkedWithRole(original, targetModuleStructureLinkRole);
        for (IWorkItem originalParent : originalParents) {
            IWorkItem duplicateParent = originalToDuplicate.get(originalParent);
            if (duplicateParent != null) {
                IModule.IStructureNode duplicateParentNode = targetModule.getStructureNodeOfWI(duplicateParent);
                if (!pathExists(duplicateParentNode, duplicateNode)) {
                    duplicateParentNode.addChild(duplicateNode);
                }
            }
        }
    }

    /**
     * Walks upward from the first node through its parents and returns true when the second node
     * is found among them, or false at the root. The first node itself is not compared.
     */
    private static boolean pathExists(IModule.IStructureNode child, IModule.IStructureNode parent) {
        IModule.IStructureNode currentParent = child;
        while (true) {
            IModule.IStructureNode directParent = currentParent.getParent();
            if (directParent == null) {
                return false;
            } else if (directParent.equals(parent)) {
                return true;
            } else {
                currentParent = directParent;
            }
        }
    }

    /**
     * Considers only direct links with the given role and returns their targets as a set, so
     * duplicates collapse.
     */
    private static Collection<IWorkItem> getWorkItemsLinkedWithRole(IWorkItem wi, ILinkRoleOpt role) {
        Collection<IWorkItem> ret = new HashSet<>();
        Collection<ILinkedWorkItemStruct> linkedWorkItemStructs = wi.getLinkedWorkItemsStructsDirect();
        for (ILinkedWorkItemStruct linkedWorkItemStruct : linkedWorkItemStructs) {
            if (role.equals(linkedWorkItemStruct.getLinkRole())) {
                ret.add(linkedWorkItemStruct.getLinkedItem());
            }
        }
        return ret;
    }

    /**
     * Returns true when the item's status ID is among the given statuses. An item with no status
     * always gives false.
     */
    private static boolean hasWorkItemOriginalStatus(IWorkItem workItem,
            List statuses) {
        boolean result = false;
        for (Iterator iterator = statuses.iterator(); iterator.hasNext();) {
            IStatusOpt status = (IStatusOpt) iterator.next();
            if (workItem.getStatus() != null && status.getId().equals(
                    ObjectUtils.notNull(workItem.getStatus()).getId())) {
                result = true;
                break;
            }
        }
        return result;
    }
}
