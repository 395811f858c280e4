package com.cydevia.alm.tracker;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IFolderManager;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.model.IExternalWorkItemURI;
import com.cydevia.alm.tracker.model.ILanguageDefinitionsProvider;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerRevision;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.ws.client.types.tracker.EnumOption;
import com.cydevia.alm.ws.client.types.tracker.WorkItem;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.security.IUserCredentials;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lookups by id or object return null when nothing matches. getWorkItem is the exception: it
 * throws, and findWorkItem is its null-returning twin.
 */
public interface ITrackerService {

    public IDataService getDataService ();
    public IProjectService getProjectsService ();

    @Deprecated
    public IDocumentsManager getDocumentsManager ();
    public IModuleManager getModuleManager ();
    @NotNull public IRichPageManager getRichPageManager ();

    public IExportManager getExportManager ();
    public IImportManager getImportManager ();
    public IPlanningManager getPlanningManager ();
    public IVotingManager getVotingManager ();
    public IWorkflowManager getWorkflowManager ();


    /**
     * <p> Get a TrackerUser from a platform User <p >
     *
     * @param user User from which to get the TrackerUser
     * @return TrackerUser or null if no TrackerUser for platform user can be retrieved
     */
    public ITrackerUser getTrackerUser (IUser user);

    /**
     * <p> Get a TrackerUser from an instance user id</p>
     *
     * @see #getTrackerUser(com.cydevia.alm.projects.model.IUser)
     * @param userId instance user id
     * @return TrackerUser or null if no TrackerUser for user id can be retrieved
     */
    public ITrackerUser getTrackerUser (String userId);

    /**
     * <p> Get a TrackerProject from a platform Project <p >
     *
     * @param project Project from which to get the TrackerProject
     * @return TrackerProject or null if no TrackerProject for platform project can be retrieved
     */
    public ITrackerProject getTrackerProject (IProject project);

    /**
     * <p> Get a TrackerProject from an instance project id </p>
     *
     * @see #getTrackerProject(com.cydevia.alm.projects.model.IProject)
     * @param projectId instance project id
     * @return TrackerProject or null if no TrackerProject for project id can be retrieved
     */
    public ITrackerProject getTrackerProject (String projectId);

    /**
     * Get a TrackerRevision from a DataRevision
     *
     * @param revision DataRevision from which to get the TrackerRevision
     * @return ITrackerRevision or null if no ITrackerRevision for revision can be retrieved
     */
    public ITrackerRevision getTrackerRevision (IRevision revision);

    /**
     * Create or find a workitem on the tracker server.
     * ID is null.
     * ID will be provided by the server when the workitem will be saved.
     */
    public IWorkItem createWorkItem (IProject project);
    /**
     * Get a workitem on the tracker server.
     * @param projectId Can be null. In case of null projectId in workitemId, it will be ignored.
     * @param workitemId Cannot be null.
     * @exception throw exception if a workitem does not exist.
     */
    public IWorkItem getWorkItem (String projectId, String workitemId);
    /**
     * Get a workitem on the tracker server.
     * @param projectId Can be null. In case of null projectId in workitemId, it will be ignored.
     * @param workitemId Cannot be null.
     * @return Returns null if a workitem does not exist.
     */
    public IWorkItem findWorkItem (String projectId, String workitemId);
    /**
     * Get a workitem on the tracker server.
     * @param workitem Should be SubterraURI.PROTOCOL_CYDEVIA scheme.
     * @exception throw exception if a workitem does not exist.
     */
    public IWorkItem getWorkItem(SubterraURI workitem);

    /**
     *  Query workitems from data server.
     * @param projectId Can be null.
     * @param query Can be null.
     */
    public IPObjectList queryWorkItems (String projectId, String query);

    /**
     * @param project Cannot be null, use getProjectsService to obtain project.
     * @param query Use null object if you don't need any query.
     * @param queryScope Use only specific values DIRECTLY or FULL without ambiguity.
     */
    public IPObjectList queryWorkItems (IProject project, String query, String queryScope);

    /**
     * Project and baseline are passed as plain strings here, unlike the queryWorkItems overload
     * that takes an IProject.
     */
    public IPObjectList queryWorkItemsInBaseline(String project, String baseline, String query);

    /**
     * Both methods read the same message text: this one returns a query string, the next returns
     * the matching work items as a list.
     */
    public String getLinkedWIsDirectQueryFromMessage(String message);

    public IPObjectList getLinkedWIsDirectFromLogMessage(String message);

    public ISavedQueriesManager getSavedQueriesManager();

    public ITimePointsManager getTimePointsManager();

    public IWorkItemLinkRolesManager getWorkItemLinkRolesManager ();

    /**
     * @param context global or project context
     * @return return true if requested automatic linking for workitems with content in context
     *              (global context or project context)
     */
    public boolean isAutoSuspectOn (IContextId context);
    /**
     * The work-item form of isAutoSuspectOn; the form above answers for a whole global or project
     * context.
     */
    public boolean isAutoSuspectOn (IWorkItem workitem);

    public ITrackerPolicy getTrackerPolicy ();

    public List<IExternallyLinkedWorkItem> loadExternallyLinkedWorkItems(List<IExternalWorkItemURI> externalURIs, String[] types_optional,
                                                                         boolean silentQuery, Map<String, IUserCredentials> credentials);

    public IExternalWorkItemURI getExternalWorkItemURI(URI record);

    /**
     * @param context global or project context
     * @return return true if external linking for workitems with content in context
     *              (global context or project context) is enabled
     */
    public boolean isExternalLinkingEnabled(IContextId context);

    /**
     * Results use the web-service client types WorkItem and EnumOption rather than the tracker
     * model's IWorkItem. getError exposes an Exception for each result.
     */
    interface IExternallyLinkedWorkItem {
        WorkItem getWorkItem();
        Exception getError();
        EnumOption getType();
        EnumOption getStatus();
        EnumOption getResolution();
        EnumOption getSeverity();
    }

    IWordRoundTripService getWordRoundTripService();

    ILanguageDefinitionsProvider getGlobalLanguageDefinitionsProvider();

    /**
     * Gets work item from revision. Works for only :
     * <ul>
     * <li>Live docs</li>
     * <li>Baselines</li>
     * </ul>
     * In other cases returns current work item. No errors thrown.
     */
    public IWorkItem getWorkItemWithRevision (String projectId, String workitemId, String revision);

    /**
     * Returns users which can be assigned to workitem.
     * <p>Returns users which have enabled write access to
     * workitem_types_field_author for WITs enabled in
     * project_wits/project_wit_roles. Role of such user
     * must be enabled for the current user inside a workflow
     * branch.</p>
     * @param projectOrGlobal project or global context.
     */
    @NotNull public IPObjectList<IUser> getAssignableUsers (@Nullable IContextId projectOrGlobal);

    /**
     * Returns users which can be set as cycle field approver.
     * <p>Returns users which have enabled write access to
     * workitem_types_field_approver for WITs enabled in
     * project_wits/project_wit_roles.</p>
     * <p>Has the same rules as getAssignableUsers.</p>
     * @param projectOrGlobal project or global context.
     */
    @NotNull public IPObjectList<IUser> getApproverUsers (@Nullable IContextId projectOrGlobal);

    /**
     * @return folder manager for this tracker service.
     */
    @NotNull public IFolderManager getFolderManager();

    /**
     * Deprecated with no replacement named here. Unlike the other context checks in this
     * interface, its context may be null.
     */
    @Deprecated
    boolean isOslcLinkingEnabled (@Nullable IContextId context);

}
