/*
 * Central tracker entry point: wiring code injects the data, project, configuration and manager
 * services through setters, and the getters hand them out to callers. Work item lookups turn a
 * project id plus a work item id (and optional revision) into a cross-context object id and load
 * it through the data service, while the query methods delegate to the data service's search.
 * Commit messages are scanned for work item ids, which are turned into a query and run against the
 * same search. Linking settings are read from repository configuration with fixed defaults, and
 * externally linked work items are fetched from remote servers through their web service clients.
 * setDataService must run before the query and policy methods, because it also builds the query
 * helper and tracker policy they use.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IFolderManager;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.IRichPageManager;
import com.cydevia.alm.tracker.ISavedQueriesManager;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.IVotingManager;
import com.cydevia.alm.tracker.IWorkItemLinkRolesManager;
import com.cydevia.alm.tracker.LinkingConfig;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.importer.IImportManager;
import com.cydevia.alm.tracker.internal.model.ExternalWorkItemURI;
import com.cydevia.alm.tracker.internal.queries.SavedQueriesManager;
import com.cydevia.alm.tracker.model.IExternalWorkItemURI;
import com.cydevia.alm.tracker.model.ILanguageDefinitionsProvider;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerRevision;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.ws.client.WebServiceFactory;
import com.cydevia.alm.ws.client.session.SessionWebService;
import com.cydevia.alm.ws.client.tracker.TrackerWebService;
import com.cydevia.alm.ws.client.types.Property;
import com.cydevia.alm.ws.client.types.tracker.EnumOption;
import com.cydevia.alm.ws.client.types.tracker.WorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.IUserCredentials;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.Location;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerService implements ITrackerService
{
    /**
     * Upper bound on how many work items of a newly created document still trigger notifications;
     * read once at class load from a system property, defaulting to 50, and a negative value means
     * no limit (see notifyAboutWorkItemsInCreatedDocument).
     */
    private static final int MAX_WORK_ITEMS_IN_CREATED_DOCUMENT_NOTIFICATIONS = Integer.getInteger("com.cydevia.maxNotificationsAboutWorkItemsInCreatedDocument", 50);

    /**
     * Role names come in pairs, a global role and its project-level counterpart, which are handed
     * together to UserCollector by getAssignableUsers and getApproverUsers.
     */
    @NotNull
    public static final String GLOBAL_ASSIGNABLE_ROLE = "assignable";

    @NotNull
    public static final String CONTEXT_ASSIGNABLE_ROLE = "project_assignable";

    /**
     * Global and project-level role names used by getApproverUsers to collect users allowed to
     * approve.
     */
    @NotNull
    public static final String GLOBAL_APPROVER_ROLE = "approver";

    @NotNull
    public static final String CONTEXT_APPROVER_ROLE = "project_approver";

    /**
     * Set by setDataService, which also derives queryHelper and trackerPolicy from it, so it must
     * be injected before any query or lookup method is used.
     */
    private IDataService dataService;
    private IProjectService projectService;
    private IRepositoryConfigService configService;
    private IDocumentsManager documentsManager;
    private IModuleManager moduleManager;
    private IRichPageManager richPageManager;
    private IExportManager exportManager;
    private IPlanningManager planningManager;
    private IVotingManager votingManager;
    private IWorkflowManager workflowManager;
    /**
     * Declared with its fully qualified type name, so no import is needed for it.
     */
    private com.cydevia.alm.tracker.ITimePointsManager timePointsManager;
    /**
     * Obtained from the data service in setDataService; queryWorkItems(IProject, ...) relies on it
     * to combine the project restriction with the caller's query.
     */
    private IQueryHelper queryHelper;
    /**
     * Not injected; getSavedQueriesManager creates it on first call and then keeps returning the
     * same instance.
     */
    private ISavedQueriesManager savedQueriesManager;
    private IWorkItemLinkRolesManager workItemLinkRolesManager;
    /**
     * Built in setDataService from the data service's security service and persistence policy, so
     * it stays null until that setter has run.
     */
    private ITrackerPolicy trackerPolicy;
    /**
     * Configuration key for linking settings, read by isAutoSuspectOn and isExternalLinkingEnabled
     * for a given context.
     */
    private static final String LINKING_CONFIG = "com.cydevia.linking.config";
    private IImportManager importManager;
    private IWordRoundTripService roundTripService;
    private IFolderManager folderManager;
    /**
     * Id prefix: one or more characters that are not brackets, braces, parentheses, question or
     * exclamation marks, quotes, colons, commas or whitespace; slashes and dashes are allowed, so
     * a "project/ID" form is captured whole.
     */
    private static final String ALLOWED_CHARS_PREFIX = "[^(){}\\[\\]?!\"':\\,\\s]+";
    /**
     * Id suffix after the dash must be alphanumeric, so trailing punctuation such as a full stop
     * is not part of a matched id.
     */
    private static final String ALLOWED_CHARS_SUFFIX = "[a-zA-Z0-9]+";

    @Override
    public IDataService getDataService()
    {
        return dataService;
    }

    @Override
    public IProjectService getProjectsService()
    {
        return projectService;
    }

    @Override
    public IDocumentsManager getDocumentsManager()
    {
        return documentsManager;
    }

    @Override
    public IModuleManager getModuleManager()
    {
        return moduleManager;
    }

    @Override
    @NotNull
    public IFolderManager getFolderManager()
    {
        return folderManager;
    }

    @Override
    @NotNull
    public IRichPageManager getRichPageManager()
    {
        return richPageManager;
    }

    @Override
    public IExportManager getExportManager()
    {
        return exportManager;
    }

    public void setImportManager(IImportManager importManager)
    {
        this.importManager = importManager;
    }

    @Override
    public IImportManager getImportManager()
    {
        return importManager;
    }

    @Override
    public IPlanningManager getPlanningManager()
    {
        return planningManager;
    }

    @Override
    public ITrackerProject getTrackerProject(IProject project)
    {
        // Null-tolerant: a null project yields null instead of failing, which lets
        // getTrackerProject(String) pass through an unknown project id.
        return project == null ? null : (ITrackerProject) project.adapt(ITrackerProject.class);
    }

    @Override
    public ITrackerProject getTrackerProject(String projectId)
    {
        com.cydevia.alm.projects.model.IProject project = projectService.getProject(projectId);
        return getTrackerProject(project);
    }

    @Override
    public ITrackerRevision getTrackerRevision(IRevision revision)
    {
        return (ITrackerRevision) revision.adapt(ITrackerRevision.class);
    }

    @Override
    public ITrackerUser getTrackerUser(IUser user)
    {
        return (ITrackerUser) user.adapt(ITrackerUser.class);
    }

    @Override
    public ITrackerUser getTrackerUser(String userId)
    {
        IUser user = projectService.getUser(userId);
        return getTrackerUser(user);
    }

    @Override
    public IVotingManager getVotingManager()
    {
        return votingManager;
    }

    @Override
    public IWorkItem createWorkItem(IProject project)
    {
        IWorkItem wi = (IWorkItem) dataService.createInstance("WorkItem");
        wi.setValue("project", project);
        return wi;
    }

    @Override
    public IWorkItem getWorkItem(String projectId, String workItemId)
    {
        return getWorkItemWithRevision(projectId, workItemId, null);
    }

    /**
     * A null work item id returns null at once; a null revision builds a plain local id (current
     * state), otherwise a local id bound to that revision, and either is combined with the
     * project's context into a cross-context object id.
     */
    @Override
    public IWorkItem getWorkItemWithRevision(String projectId, String workItemId, String revision)
    {
        if (workItemId == null) {
            return null;
        }
        IProject project = projectService.getProject(projectId);
        IContextId contextId = project.getContextId();
        ILocalId localId = null;
        if (revision == null) {
            localId = LocalId.getLocalId("WorkItem", workItemId);
        } else {
            localId = LocalId.getLocalIdWithRevision("WorkItem", workItemId, revision);
        }
        IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);
        return (IWorkItem) dataService.getInstance(objectId);
    }

    @Override
    public IWorkItem findWorkItem(String projectId, String id)
    {
        if (id == null) {
            return null;
        }
        // Only the first slash splits the id: "P/WI-1" looks up "WI-1" in project "P", ignoring
        // the projectId argument, while "WI-1" with no slash uses the projectId passed in.
        int index = id.indexOf('/');
        if (index >= 0) {
            projectId = id.substring(0, index);
            id = id.substring(index + 1);
        }
        return getWorkItem(projectId, id);
    }

    @Override
    public IWorkItem getWorkItem(SubterraURI uri)
    {
        return (IWorkItem) dataService.getInstance(uri);
    }

    /**
     * Besides storing the data service, derives the query helper and a new TrackerPolicy from it,
     * so re-injecting replaces both.
     */
    public void setDataService(IDataService dataService)
    {
        this.dataService = dataService;
        this.queryHelper = dataService.getQueryHelper();
        this.trackerPolicy = new TrackerPolicy(dataService.getSecurityService(), dataService.getPersistencePolicy());
    }

    public void setDocumentsManager(IDocumentsManager documentsManager)
    {
        this.documentsManager = documentsManager;
    }

    public void setModuleManager(IModuleManager moduleManager)
    {
        this.moduleManager = moduleManager;
    }

    public void setFolderManager(@NotNull IFolderManager folderManager)
    {
        this.folderManager = folderManager;
    }

    public void setRichPageManager(IRichPageManager richPageManager)
    {
        this.richPageManager = richPageManager;
    }

    public void setExportManager(IExportManager exportManager)
    {
        this.exportManager = exportManager;
    }

    public void setPlanningManager(IPlanningManager planningManager)
    {
        this.planningManager = planningManager;
    }

    public void setVotingManager(IVotingManager votingManager)
    {
        this.votingManager = votingManager;
    }

    /**
     * Searches all projects of type WorkItem with the query and sort passed straight to the data
     * service.
     */
    @Override
    public IPObjectList queryWorkItems(String query, String sort)
    {
        return dataService.searchInstances("WorkItem", query, sort);
    }

    @Override
    public IPObjectList queryWorkItems(IProject project, String query, String sort)
    {
        // Adds a quoted project.id clause with AND; for query "type:defect" and project "P" the
        // search combines it with project.id:"P", so results are limited to that project.
        query = queryHelper.andQuery(query, "project.id:\"" + project.getId() + "\"");
        return dataService.searchInstances("WorkItem", query, sort);
    }

    public void setWorkItemLinkRolesManager(IWorkItemLinkRolesManager workItemLinkRolesManager)
    {
        this.workItemLinkRolesManager = workItemLinkRolesManager;
    }


    //Pattern used by searching of workitem ids in commit messages.
    private static final Pattern SEARCH_WI_ID_PATTERN = Pattern.compile(ALLOWED_CHARS_PREFIX + "-" + ALLOWED_CHARS_SUFFIX);

    private static final String PROP_LINK_MERGED_REVISIONS = "cydevia.link.merged.revisions";

    /**
     * Returns every match of the id pattern in order of appearance, including repeats; a null
     * message gives an immutable empty list.
     */
    public static List<String> detectWIIdsInRevisionMessage(String message)
    {
        if (message == null) {
            return Collections.emptyList();
        }
        List<String> results = new ArrayList<>();
        Matcher matcher = SEARCH_WI_ID_PATTERN.matcher(message);
        while (matcher.find()) {
            results.add(matcher.group());
        }
        return results;
    }

    // filter out removed revisions from revisionUris
    public static Collection<SubterraURI> getFilteredRevisionUris(IDataObject object, Collection revisionUris)
    {
        // An empty collection or a null object is returned as the same collection, without
        // copying.
        if (revisionUris.isEmpty() || object == null) {
            return revisionUris;
        }
        List<SubterraURI> result = new ArrayList<>();
        Set<SubterraURI> removedRevisions = new HashSet<>();
        // Each linked revision entry is a map; only entries flagged removed with a non-empty
        // revision name produce a URI to exclude.
        List<Map<String, Object>> list = (List<Map<String, Object>>)object.getValue("linkedRevisions");
        for (Map<String, Object> linkedRevision : list) {
            Boolean removed = (Boolean)linkedRevision.get("removed");
            if (removed != null && removed.booleanValue()) {
                String repositoryName = (String)linkedRevision.get("repositoryName");
                // A missing repository name means the default repository, so it is built with
                // "default" to match the URIs in revisionUris.
                if (ObjectUtils.emptyString(repositoryName)) {
                    repositoryName = "default";
                }
                String revision = (String)linkedRevision.get("revision");
                if (!ObjectUtils.emptyString(revision)) {
                    // Builds the same data-service URI form as the revision URIs being filtered;
                    // for revision "42" in the default repository the path is
                    // "objects:/default/${Revision}42", so equality in the set lookup works.
                    removedRevisions.add(SubterraURI.getSubterraURI("data-service",
                            "objects:/" + repositoryName + "/${" + "Revision" + "}" + revision));
                }
            }
        }
        // Keeps the input order and drops only URIs whose revision is marked removed on the
        // object.
        for (Object obj : revisionUris) {
            SubterraURI uri = (SubterraURI)obj;
            if (!removedRevisions.contains(uri)) {
                result.add(uri);
            }
        }
        return result;
    }

    /**
     * Collects the revision's own message and, only for the "default" repository and only when the
     * system property cydevia.link.merged.revisions is true, the descriptions of revisions merged
     * into it; null descriptions are skipped.
     */
    public static Collection<String> getRevisionMessages(IRepositoryService repositoryService, IDataObject object)
    {
        Collection<String> messages = new ArrayList<>();
        String msg = (String)object.getValue("message");
        if (msg != null) {
            messages.add(msg);
        }
        String repoName = (String)object.getValue("repositoryName");
        if ("default".equals(repoName) && Boolean.getBoolean(PROP_LINK_MERGED_REVISIONS)) {
            String revision = (String)object.getValue("name");
            // The revision's name serves as the revision identifier when asking the read-only
            // connection for merged revision metadata.
            List<IRevisionMetaData> mergedRevs = repositoryService.getReadOnlyConnection(repoName).getMergedRevisionsMetaData(revision);
            for (IRevisionMetaData mergedRev : mergedRevs) {
                if (mergedRev.getDescription() != null) {
                    messages.add(mergedRev.getDescription());
                }
            }
            return messages;
        }
        return messages;
    }

    /**
     * A HashSet removes ids repeated across or within messages, so its iteration order, not
     * message order, drives the query built from it.
     */
    public static Collection<String> detectWIIdsInRevisionMessages(Collection<String> messages)
    {
        Collection<String> idsCol = new HashSet<>();
        for (String message : messages) {
            idsCol.addAll(detectWIIdsInRevisionMessage(message));
        }
        return idsCol;
    }

    /**
     * Builds a query for the work items referenced in the given commit message,
     * or returns null if it references none.
     */
    @Override
    public String getLinkedWIsDirectQueryFromMessage(String commitMessage)
    {
        return getLinkedWIsQueryFromRevisionMessages(Collections.singleton(commitMessage));
    }

    /**
     * Builds one OR-joined query from all distinct ids found; returns null when no id is found or
     * no usable clause results.
     */
    public static String getLinkedWIsQueryFromRevisionMessages(Collection<String> commitMessages)
    {
        Collection<String> ids = detectWIIdsInRevisionMessages(commitMessages);
        if (ids.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (String id : ids) {
            // An id with exactly one slash is split into project and work item: "P/WI-1" gives
            // (project.id:"P" AND id:"WI-1"), "/WI-2" has an empty project part and gives
            // id:"WI-2", and "WI-3" gives id:"WI-3".
            String[] parts = id.split("/");
            String projectId = null;
            String workitemId = null;
            if (parts.length == 2) {
                projectId = parts[0].length() > 0 ? parts[0] : null;
                workitemId = parts[1];
            } else {
                workitemId = parts[0];
            }
            // Skips ids whose work item part is empty, so they add no clause and no dangling OR.
            if (ObjectUtils.emptyString(workitemId)) {
                continue;
            }
            // The separator goes in only after a first clause, so "ABC-1" and "P/WI-2" yield
            // id:"ABC-1" OR (project.id:"P" AND id:"WI-2"), in the set's iteration order.
            if (sb.length() > 0) {
                sb.append(" OR ");
            }
            if (projectId != null) {
                sb.append("(project.id:");
                sb.append("\"" + projectId + "\"");
                sb.append(" AND id:");
                sb.append("\"" + workitemId + "\"");
                sb.append(")");
            } else {
                sb.append("id:").append("\"" + workitemId + "\"");
            }
        }
        String query = sb.toString();
        // If every id was skipped the buffer is empty, and null is returned instead of an empty
        // query.
        if (query.trim().length() == 0) {
            query = null;
        }
        return query;
    }

    @Override
    public IPObjectList getLinkedWIsDirectFromLogMessage(String commitMessage)
    {
        String query = getLinkedWIsDirectQueryFromMessage(commitMessage);
        // No detectable id means no search at all; the shared empty list is returned.
        if (query == null) {
            return IPObjectList.EMPTY_POBJECTLIST;
        }
        return queryWorkItems(query, null);
    }

    public void setProjectService(IProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setWorkflowManager(IWorkflowManager workflowManager)
    {
        this.workflowManager = workflowManager;
    }

    @Override
    public IWorkflowManager getWorkflowManager()
    {
        return workflowManager;
    }

    @Override
    public ISavedQueriesManager getSavedQueriesManager()
    {
        // Lazily created on first access and reused afterwards.
        if (savedQueriesManager == null) {
            savedQueriesManager = new SavedQueriesManager();
        }
        return savedQueriesManager;
    }


    @Override
    public com.cydevia.alm.tracker.ITimePointsManager getTimePointsManager()
    {
        return timePointsManager;
    }

    public void setTimePointsManager(com.cydevia.alm.tracker.ITimePointsManager timePointsManager)
    {
        this.timePointsManager = timePointsManager;
    }

    public void setConfigService(IRepositoryConfigService configService)
    {
        this.configService = configService;
    }

    @Override
    public IWorkItemLinkRolesManager getWorkItemLinkRolesManager()
    {
        return workItemLinkRolesManager;
    }

    @Override
    public boolean isAutoSuspectOn(IWorkItem workitem)
    {
        try {
            // Reads the linking configuration for the work item's context; auto-suspect is off
            // when no configuration exists or reading it throws.
            @SuppressWarnings("unchecked") IConfig<LinkingConfig> readConfiguration = configService.getReadConfiguration(LINKING_CONFIG, workitem.getContextId());
            if (readConfiguration == null) {
                return false; //default
            }
            LinkingConfig data = readConfiguration.getData();
            return data.autoSuspect;
        } catch (Exception e) {
            return false; //default
        }

    }

    @Override
    public boolean isAutoSuspectOn(IContextId contextId)
    {
        try {
            // Same lookup as the work item variant but for an explicit context; any failure or
            // missing configuration means auto-suspect is off.
            @SuppressWarnings("unchecked") IConfig<LinkingConfig> readConfiguration = configService.getReadConfiguration(LINKING_CONFIG, contextId);
            if (readConfiguration == null) {
                return false; //default
            }
            LinkingConfig data = readConfiguration.getData();
            return data.autoSuspect;
        } catch (Exception e) {
            return false; //default
        }

    }

    @Override
    public ITrackerPolicy getTrackerPolicy()
    {
        return trackerPolicy;
    }

    @Override
    public IExternalWorkItemURI getExternalWorkItemURI(URI uri)
    {
        return new ExternalWorkItemURI(uri);
    }

    @Override
    public List<IExternallyLinkedWorkItem> loadExternallyLinkedWorkItems(List<IExternalWorkItemURI> externallyLinkedWorkItems, String[] fields, boolean loadEnumerations, Map<String, IUserCredentials> hostCredentials)
    {
        // The result has one entry per input link, in the same order; failures are reported per
        // entry through getError rather than thrown.
        List<IExternallyLinkedWorkItem> wis = new ArrayList<IExternallyLinkedWorkItem>(externallyLinkedWorkItems.size());
        for (IExternalWorkItemURI extLink : externallyLinkedWorkItems) {
            WorkItem wi = null;
            Exception error = null;
            EnumOption type = null;
            EnumOption status = null;
            EnumOption resolution = null;
            EnumOption severity = null;
            try {
                // A new web service factory and session are created for every link, even when
                // several links point at the same server.
                WebServiceFactory wsFactory = new WebServiceFactory(extLink.getWSBaseURL());
                SessionWebService sessionWebService = wsFactory.getSessionService();
                try {
                    // Credentials are looked up by the link's server; if none are stored, the
                    // resulting exception is caught below and recorded as this entry's error.
                    IUserCredentials creds = hostCredentials.get(extLink.getServer());
                    sessionWebService.logIn(creds.getLoginId(), creds.getPassword());
                    TrackerWebService trackerWebService = wsFactory.getTrackerService();
                    wi = trackerWebService.getWorkItemByIdsWithFields(extLink.getProject(), extLink.getWorkItemId(), fields);
                    // Enumeration options are fetched only when requested and only for fields the
                    // remote item actually has set, each with its icon URL rebased on the remote
                    // server's web base URL.
                    if (loadEnumerations) {
                        if (wi.getType() != null) {
                            type = trackerWebService.getEnumOptionWithKey(wi.getUri(), "type", wi.getType());
                            setWSEnumPropertyPrefix(type, "iconURL", extLink.getWebBaseURL());
                        }
                        if (wi.getStatus() != null) {
                            status = trackerWebService.getEnumOptionWithKey(wi.getUri(), "status", wi.getStatus());
                            setWSEnumPropertyPrefix(status, "iconURL", extLink.getWebBaseURL());
                        }
                        if (wi.getResolution() != null) {
                            resolution = trackerWebService.getEnumOptionWithKey(wi.getUri(), "resolution", wi.getResolution());
                            setWSEnumPropertyPrefix(resolution, "iconURL", extLink.getWebBaseURL());
                        }
                        if (wi.getSeverity() != null) {
                            severity = trackerWebService.getEnumOptionWithKey(wi.getUri(), "severity", wi.getSeverity());
                            setWSEnumPropertyPrefix(severity, "iconURL", extLink.getWebBaseURL());
                        }
                    }
                } finally {
                    // The session is ended in finally so it is closed whether the fetch succeeds
                    // or fails.
                    sessionWebService.endSession();
                }
            } catch (Exception e) {
                // Any failure is kept with the entry; if it happened after the work item was
                // loaded, the entry carries both the partial data and the error.
                error = e;
            }
            // Final copies let the anonymous result object capture this iteration's values.
            final WorkItem f_wi = wi;
            final Exception f_error = error;
            final EnumOption f_type = type;
            final EnumOption f_status = status;
            final EnumOption f_resolution = resolution;
            final EnumOption f_severity = severity;
            wis.add(new IExternallyLinkedWorkItem() {

                @Override
                public WorkItem getWorkItem()
                {
                    return f_wi;
                }

                @Override
                public EnumOption getType()
                {
                    return f_type;
                }

                @Override
                public EnumOption getStatus()
                {
                    return f_status;
                }

                @Override
                public Exception getError()
                {
                    return f_error;
                }

                @Override
                public EnumOption getResolution()
                {
                    return f_resolution;
                }

                @Override
                public EnumOption getSeverity()
                {
                    return f_severity;
                }
            });
        }

        return wis;
    }

    /**
     * Rewrites the first property whose key equals name: a value "images/cydevia/enums/bug.gif"
     * with prefix B becomes B + "/cydevia/ria/images/enums/bug.gif", and other values just get B
     * prepended; a null value is left as is.
     */
    private void setWSEnumPropertyPrefix(EnumOption enumOption, String name, String prefix)
    {
        for (int i = 0; i < enumOption.getProperties().length; i++) {
            Property prop = enumOption.getProperties()[i];
            if (name.equals(prop.getKey())) {
                String value = prop.getValue();
                if (value != null) {
                    if (value.startsWith("images/cydevia/enums/")) {
                        value = "/cydevia/ria/images/enums/" + value.substring("images/cydevia/enums/".length());
                    }
                    prop.setValue(prefix + value);
                }
                // Stops after the first property with the matching key, so later duplicates are
                // not changed.
                return;
            }
        }
    }

    @Override
    public boolean isExternalLinkingEnabled(IContextId context)
    {
        try {
            // Unlike auto-suspect, external linking defaults to enabled when configuration is
            // missing or cannot be read.
            @SuppressWarnings("unchecked") IConfig<LinkingConfig> readConfiguration = configService.getReadConfiguration(LINKING_CONFIG, context);
            if (readConfiguration == null) {
                return true; //default
            }
            LinkingConfig data = readConfiguration.getData();
            return data.externalLinking;
        } catch (Exception e) {
            return true; //default
        }
    }

    public void setWordRoundTripService(IWordRoundTripService roundTripService)
    {
        this.roundTripService = roundTripService;
    }

    @Override
    public IWordRoundTripService getWordRoundTripService()
    {
        return roundTripService;
    }

    /**
     * Builds the module's repository path as project location + "/modules/" + module location, so
     * project "/P" and module "Specs/Req" give "/P/modules/Specs/Req", and asks the authentication
     * source for the current user's permission on it.
     */
    public AuthenticationSourcePermission getModuleAuthSrcPermission(IModule module)
    {
        String path = module.getProject().getLocation().getLocationPath() + "/modules/"
                + module.getModuleLocation().getLocationPath();
        ISecurityService securityService = getDataService().getSecurityService();
        String userName = securityService.getCurrentUser();
        IAuthenticationSource authenticationSource = PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
        return authenticationSource.getAuthSrcPermission(path, userName);
    }
    
    @Override
    public IPObjectList queryWorkItemsInBaseline(final String query, final String sort, String baselineRevision)
    {
        // Runs the ordinary work item search inside the data service's baseline context, so the
        // query sees the repository as of baselineRevision.
        return dataService.doInBaseline(baselineRevision , new RunnableWEx<IPObjectList>() {
            @Override
            public IPObjectList runWEx() throws Exception {
                return queryWorkItems(query, sort);
            }
        });
    }

    /**
     * A negative limit disables the check and always notifies; otherwise notification happens only
     * up to the limit, so with the default 50 a count of 50 notifies and 51 does not.
     */
    public static boolean notifyAboutWorkItemsInCreatedDocument(int count)
    {
        return MAX_WORK_ITEMS_IN_CREATED_DOCUMENT_NOTIFICATIONS >= 0 ? count <= MAX_WORK_ITEMS_IN_CREATED_DOCUMENT_NOTIFICATIONS : true;
    }

    @Override
    public ILanguageDefinitionsProvider getGlobalLanguageDefinitionsProvider()
    {
        // Language definitions are read from the configuration of the project group at the
        // repository root, and a null result falls back to a shared empty provider.
        IConfig<ILanguageDefinitionsProvider> configuration =
                configService.getReadConfiguration("com.cydevia.languages.config", getRepoContextId());
        ILanguageDefinitionsProvider provider = configuration.getData();
        return provider != null ? provider : EMPTY_LANGUAGE_DEFINITIONS_PROVIDER;
    }

    private IContextId getRepoContextId()
    {
        // The context of the project group located at "/" in the "default" repository serves as
        // the global configuration scope.
        return projectService.getProjectGroupAtLocation(Location.getLocation("default", "/", null)).getContextId();
    }

    /**
     * Shared fallback returned whenever the global language configuration holds no data.
     */
    private static final ILanguageDefinitionsProvider EMPTY_LANGUAGE_DEFINITIONS_PROVIDER = new LanguagesConfiguration(true);

    @Override
    @NotNull
    public IPObjectList<IUser> getApproverUsers(@Nullable IContextId contextId)
    {
        // A new collector is created per call and given both the global and the project-level
        // approver role, with the optional context for the project-level role.
        return new UserCollector(getProjectsService()).getUsersByRole(GLOBAL_APPROVER_ROLE, CONTEXT_APPROVER_ROLE, contextId);
    }

    @Override
    @NotNull
    public IPObjectList<IUser> getAssignableUsers(@Nullable IContextId contextId)
    {
        // Same collection as for approvers, but with the assignable role pair.
        return new UserCollector(getProjectsService()).getUsersByRole(GLOBAL_ASSIGNABLE_ROLE, CONTEXT_ASSIGNABLE_ROLE, contextId);
    }

    @Override
    public boolean isOslcLinkingEnabled(@Nullable IContextId context)
    {
        // Returns true regardless of the context passed in.
        return true;
    }
}
