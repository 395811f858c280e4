/*
 * Tracker view of a project. It creates, looks up and deletes the project's categories, time
 * points and work items, and hands out the project-scoped enumerations for work item fields and
 * signatures. Most calls are scoped by this project's context id and go either to the data service
 * or to a manager obtained from the tracker service. The tracker service must therefore be set
 * before these methods run; each constructor also takes the data service from it. The baselines
 * manager is built on first request and reused. The permissions object is built once with the
 * project, and language definitions are read from repository configuration on every call.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.internal.model.Project;
import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IBaselinesManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.BaselinesManager;
import com.cydevia.alm.tracker.internal.LanguagesConfiguration;
import com.cydevia.alm.tracker.internal.model.signatures.DocumentWorkflowSignaturesManager;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ILanguageDefinitionsProvider;
import com.cydevia.alm.tracker.model.IPriorityEnumeration;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerProjectPermissions;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.SignDocumentPermission;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TrackerProject extends Project implements ITrackerProject {

    /**
     * Null until the first getBaselinesManager call, which creates and caches it.
     */
    private IBaselinesManager baselinesManager;
    /**
     * Not final: setTrackerService can replace it, and later calls then use the new service.
     */
    private ITrackerService trackerService;
    private final IRepositoryConfigService repositoryConfigService;
    /**
     * Created once during field initialization with a reference to this project, and returned
     * unchanged by every can() call.
     */
    private final @NotNull ITrackerProjectPermissions can = new TrackerProjectPermissions(this);

    /**
     * All three constructors call trackerService.getDataService() for the superclass, so a null
     * tracker service fails with a NullPointerException here.
     */
    public TrackerProject(IContextService contextService, ITrackerService trackerService, IRepositoryConfigService repositoryConfigService, IPrototype prototype) {
        super(contextService, trackerService.getDataService(), prototype);
        this.trackerService = trackerService;
        this.repositoryConfigService = repositoryConfigService;
    }

    public TrackerProject(IContextService contextService, ITrackerService trackerService, IRepositoryConfigService repositoryConfigService, SubterraURI uri, IDataObject dao) {
        super(contextService, trackerService.getDataService(), uri, dao);
        this.trackerService = trackerService;
        this.repositoryConfigService = repositoryConfigService;
    }

    public TrackerProject(IContextService contextService, ITrackerService trackerService, IRepositoryConfigService repositoryConfigService, SubterraURI uri) {
        super(contextService, trackerService.getDataService(), uri);
        this.trackerService = trackerService;
        this.repositoryConfigService = repositoryConfigService;
    }

    @Override
    public ITrackerService getTrackerService() {
        return trackerService;
    }

    @Override
    public ICategory createCategory(String id) {
        // The category is tied to this project through its "project" field. getCategories filters
        // on that field's id.
        ICategory category = (ICategory)getDataSvc().createInstance("Category");
        category.setValue("project", this);
        category.setValue("id", id);
        return category;
    }

    @Override
    public ITimePoint createTimePoint(String name, DateOnly date) {
        return trackerService.getTimePointsManager().createTimePoint(getContextId(), name, date);
    }

    @Override
    public void deleteCategory(ICategory category) {
        // The check runs only when assertions are enabled. It expects a non-null category that
        // belongs to this project.
        assert category != null && category.getProject().equals(this);
        getDataSvc().delete(category);
    }

    @Override
    public void deleteTimePoint(ITimePoint heartbeat) {
        // Same ownership expectation as deleteCategory. The actual removal is delegated to the
        // time points manager.
        assert heartbeat != null && heartbeat.getProject().equals(this);
        trackerService.getTimePointsManager().deleteTimePoint(heartbeat);
    }

    @Override
    public IBaselinesManager getBaselinesManager() {
        // Lazy creation. Every later call returns the same manager bound to this project and the
        // tracker service current at first use.
        if (baselinesManager == null) {
            baselinesManager = new BaselinesManager(trackerService, this);
        }
        return baselinesManager;
    }

    @Override
    public IPObjectList getCategories() {
        String pid = getId();
        // For a project id of p1 the query is project.id:"p1", and results are sorted by "name".
        StringBuilder query = new StringBuilder("project.id:\"").append(pid).append("\"");
        return getDataSvc().searchInstances("Category", query.toString(), "name");
    }

    /**
     * Every time point list in this class is sorted by this key.
     */
    private String getTimePointsSorting() {
        return "time";
    }

    @Override
    public IPObjectList getClosedTimePoints() {
        // Closed, not-closed and all time points use the same context id, sort key and trailing
        // false flag. Only the manager method differs.
        return trackerService.getTimePointsManager().getClosedTimePoints(getContextId(), getTimePointsSorting(), false);
    }

    @Override
    public ITimePoint getNearestTimePoint() {
        return trackerService.getTimePointsManager().getNearestTimePoint(getContextId(), false);
    }

    @Override
    public IPObjectList getNotClosedTimePoints() {
        return trackerService.getTimePointsManager().getNotClosedTimePoints(getContextId(), getTimePointsSorting(), false);
    }

    @Override
    public IPObjectList getTimePoints() {
        return trackerService.getTimePointsManager().getTimePoints(getContextId(), getTimePointsSorting(), false);
    }

    @Override
    public IWorkItem createWorkItem() {
        return trackerService.createWorkItem(this);
    }

    @Override
    public IWorkItem createWorkItem(String typeId) {
        // The work item is created with no type change first. A null typeId keeps whatever type
        // createWorkItem(this) gives it.
        IWorkItem wi = trackerService.createWorkItem(this);
        if (typeId != null) {
            IEnumeration factory = getDataSvc().getEnumerationForKey("WorkItem", "type", getContextId());
            // The type id is wrapped as an option of this project's work item type enumeration,
            // the same one getWorkItemTypeEnum returns.
            wi.setType((ITypeOpt)factory.wrapOption(typeId, null));
        }
        return wi;
    }

    @Override
    public IWorkItem getWorkItem(String id) {
        IContextId context = getContextId();
        // The id is resolved as a WorkItem local id inside this project's context. The same id in
        // another project maps to a different object.
        ILocalId local = LocalId.getLocalId("WorkItem", id);
        IObjectId oid = ObjectId.getCrossContextObjectId(context, local);
        return (IWorkItem)getDataSvc().getInstance(oid);
    }

    @Override
    public IPObjectList queryWorkItems(String query, String sort) {
        return trackerService.queryWorkItems(this, query, sort);
    }

    @Override
    public DateOnly getFinish() {
        // Start and finish are read from the stored values and cast to DateOnly, so the stored
        // value must be of that type or null.
        return (DateOnly)getValue("finish");
    }

    @Override
    public DateOnly getStart() {
        return (DateOnly)getValue("start");
    }

    @Override
    public String getTrackerPrefix() {
        return (String)getValue("trackerPrefix");
    }

    @Override
    public IEnumeration getWorkItemTypeEnum() {
        // Enumerations are looked up by prototype name and field path. A path with ".LIST." names
        // a field inside each element of a list field. For example, "hyperlinks.LIST.role" is the
        // role of each hyperlink entry.
        return getDataSvc().getEnumerationForKey("WorkItem", "type", getContextId());
    }
    
    @Override
    public IEnumeration getApprovalStatusEnum() {
        return getDataSvc().getEnumerationForKey("WorkItem", "approvals.LIST.status", getContextId());
    }

    @Override
    public IEnumeration getHyperlinkRoleEnum() {
        return getDataSvc().getEnumerationForKey("WorkItem", "hyperlinks.LIST.role", getContextId());
    }

    @Override
    public IEnumeration getPlanningConstraintsSet() {
        return getDataSvc().getEnumerationForKey("WorkItem", "planningConstraints.LIST.constraint", getContextId());
    }

    @Override
    public IPriorityEnumeration getPriorityEnum() {
        // The cast requires the data service to return an IPriorityEnumeration for the priority
        // field.
        return (IPriorityEnumeration)getDataSvc().getEnumerationForKey("WorkItem", "priority", getContextId());
    }

    @Override
    public IEnumeration getResolutionEnum() {
        return getDataSvc().getEnumerationForKey("WorkItem", "resolution", getContextId());
    }

    @Override
    public IEnumeration getSeverityEnum() {
        return getDataSvc().getEnumerationForKey("WorkItem", "severity", getContextId());
    }

    @Override
    public IEnumeration getStatusEnum() {
        return getDataSvc().getEnumerationForKey("WorkItem", "status", getContextId());
    }

    @Override
    public IEnumeration getWorkItemLinkRoleEnum() {
        return getDataSvc().getEnumerationForKey("WorkItem", "linkedWorkItems.LIST.role", getContextId());
    }

    @NotNull
    @Override
    public IEnumeration getOSLCItemLinkRoleEnum() {
        return getDataSvc().getEnumerationForKey("WorkItem", "linkedOslcResources.LIST.role", getContextId());
    }

    @Override
    public IEnumeration getWorkRecordTypeEnum() {
        return getDataSvc().getEnumerationForKey("WorkRecord", "type", getContextId());
    }

    @NotNull
    @Override
    public IEnumeration<ISignatureVerdictOpt> getSignatureVerdictEnum() {
        // Signature verdicts and states are not work item fields. They are looked up by enum type
        // id, still scoped to this project's context.
        IEnumType enumId = TypeFactory.getInstance().getEnumType("signature-verdict");
        return getDataSvc().getEnumerationForEnumId(enumId, getContextId());
    }

    @NotNull
    @Override
    public IEnumeration<ISignatureStateOpt> getSignatureStateEnum() {
        IEnumType enumId = TypeFactory.getInstance().getEnumType("signature-state");
        return getDataSvc().getEnumerationForEnumId(enumId, getContextId());
    }

    /**
     * Changes only the service used by later calls. The data service passed to the superclass at
     * construction is not changed.
     */
    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public ICategory getCategory(String id) {
        IContextId context = getContextId();
        ILocalId local = LocalId.getLocalId("Category", id);
        IObjectId oid = ObjectId.getCrossContextObjectId(context, local);
        return (ICategory)getDataSvc().getInstance(oid);
    }

    @Override
    public ITimePoint getTimePoint(String name) {
        // Unlike the time point list methods, this lookup passes true as the manager's last
        // argument.
        return trackerService.getTimePointsManager().getTimePoint(getContextId(), name, true);
    }

    /**
     * Shared fallback returned whenever the language configuration holds no data.
     */
    private static final ILanguageDefinitionsProvider EMPTY_LANGUAGE_DEFINITIONS_PROVIDER = new LanguagesConfiguration(false);

    @Override
    public ILanguageDefinitionsProvider getLanguageDefinitionsProvider() {
        // Read on every call. Nothing is cached, so a provider stored in the configuration is
        // picked up on the next call.
        IConfig configuration = repositoryConfigService
                .getReadConfiguration("com.cydevia.languages.config", getContextId());
        ILanguageDefinitionsProvider provider = (ILanguageDefinitionsProvider)configuration.getData();
        return provider != null ? provider : EMPTY_LANGUAGE_DEFINITIONS_PROVIDER;
    }

    @Override
    public @NotNull ITrackerProjectPermissions can() {
        return can;
    }

    @NotNull
    @Override
    public List<IFolder> getFolders() {
        // Folders are looked up by the project id string, not by context id.
        return trackerService.getFolderManager().getFolders(getId());
    }

    @NotNull
    @Override
    public IPObjectList<IUser> getDocumentSigners() {
        // Signers are worked out from a document-signing permission built for this project's
        // context, together with the projects service.
        return DocumentWorkflowSignaturesManager.getDocumentSigners(new SignDocumentPermission(getContextId()),
                getContextId(), trackerService.getProjectsService());
    }

}
