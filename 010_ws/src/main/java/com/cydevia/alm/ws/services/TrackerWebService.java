/*
 * Exposes tracker operations as plain service methods that take project ids, URIs and client-side
 * ids, look up the live platform objects through the tracker and data services, and then either
 * change and save them or query them and return arrays or wrapper objects. Work item, document
 * (module) and wiki page queries share private helpers keyed by a prototype name. Each helper
 * comes in a URI-only form and a resolved-object form, and the object forms first hand the
 * requested field keys to CompositeKeyHandler. Enumeration ids from clients are turned back into
 * options in the owning object's context before any change is made. The only shared state is the
 * set of service references filled in by the constructor.
 */
package com.cydevia.alm.ws.services;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IBaselinesManager;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.IActivitySource;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IBaseline;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.ICommentTagOpt;
import com.cydevia.alm.tracker.model.IFolderItem;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IPlanningConstraintOpt;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunComment;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerRevision;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.model.IWorkRecordTypeOpt;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.spi.model.IInternalModule;
import com.cydevia.alm.ws.InternalConfigurationException;
import com.cydevia.alm.ws.WebserviceException;
import com.cydevia.alm.ws.WrongURIException;
import com.cydevia.alm.ws.encoding.CompositeKeyHandler;
import com.cydevia.alm.ws.encoding.CydeviaTypeResolverRegistry;
import com.cydevia.alm.ws.encoding.activity.ActivitySourceWrapper;
import com.cydevia.alm.ws.encoding.activity.ActivityWrapper;
import com.cydevia.alm.ws.encoding.change.ChangeWrapper;
import com.cydevia.alm.ws.encoding.customfields.CustomField;
import com.cydevia.alm.ws.encoding.customfields.CustomFieldType;
import com.cydevia.alm.ws.encoding.customfields.EnumCustomFieldType;
import com.cydevia.alm.ws.encoding.enumerations.EnumOptionId;
import com.cydevia.alm.ws.encoding.enumerations.PriorityOptionId;
import com.cydevia.alm.ws.encoding.folder.FolderWrapper;
import com.cydevia.alm.ws.encoding.languages.LanguageDefinitionWrapper;
import com.cydevia.alm.ws.encoding.linkedresources.RtLinkDataWrapper;
import com.cydevia.alm.ws.encoding.workflow.WorkflowActionWrapper;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.MappingRegistry;
import com.cydevia.alm.ws.mapping.internal.EnumOptionIDMapping;
import com.cydevia.alm.ws.providers.ActivityStreamServiceProvider;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.spi.IEnumSet;
import com.cydevia.platform.persistence.spi.IObjectEnumeration;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IRelationMapping;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.rt.communication.RtServer;
import com.cydevia.rt.communication.RtServerAccessor;
import com.cydevia.rt.communication.connection.links.RtLinkData;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerWebService {

    /**
     * Source of work items and projects, and of the module, workflow, planning, document and
     * folder managers used below; the constructor also reads the data service from it.
     */
    private ITrackerService trackerService;

    /**
     * Generic object access used for URI lookups, versioned and baseline queries, SQL searches,
     * enumerations and history diffs.
     */
    private IDataService dataService;

    /**
     * Used only to open read-only repository connections: to list wiki space folders, and to find
     * the latest revision when a baseline is created without one.
     */
    private IRepositoryService repositoryService;

    /**
     * Turns a project or global context id into its context, so getWikiSpaces can find the
     * repository location of the wiki folders.
     */
    private IContextService contextService;

    /**
     * Backs every activity stream method. It is obtained from ActivityStreamServiceProvider rather
     * than from the platform lookup used for the other services.
     */
    private IActivityStreamService activityStreamService;

    public static final String TYPE_NAMESPACE = "http://ws.cydevia.com/TrackerWebService-types";

    public static final String REVISION_KEY_LINKED_WORK_ITEMS = "linkedWorkItems";

    /**
     * Every construction looks up the services again from the running platform. The tracker
     * service lookup has to come first, because the data service is read from it.
     */
    public TrackerWebService() {
        this.trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        this.dataService = trackerService.getDataService();
        this.repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(
                IRepositoryService.class);
        this.contextService = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);
        this.activityStreamService = new ActivityStreamServiceProvider().getActivityStreamService();
    }

    /**
     * Hands the client's field key list to CompositeKeyHandler. Each *WithFields method and each
     * object query calls this before it fetches and resolves objects, so the key list is set
     * before resolution runs.
     */
    private void addKeys(String[] keys) {
        CompositeKeyHandler.initialize(keys);
    }

    /**
     * @return the URI of the newly created workitem.
     */
    public String createWorkItem(IWorkItem content) throws RemoteException {
        // An item that is already persisted is refused, so this path can only add new items.
        // Changes to existing items go through updateWorkItem, which makes the opposite check.
        if (content.isPersisted())
            throw new WebserviceException("Can't create an existing workitem.");
        // The item is saved first and only then adopted by its module, which is saved on its own,
        // so both objects end up persisted.
        content.save();

        // save workitem in module
        IModule module = content.getModule();
        // Items without a module are only saved. Any module attached to the content must implement
        // IInternalModule, because of the cast.
        if (module != null) {
            ((IInternalModule) module).adoptWorkItem(content);
            module.save();
        }

        // The result is the new item's URI as a string; createWorkItemInModule passes it back
        // unchanged.
        return content.getUri().toString();
    }

    /**
     * The looked-up item is resolved before it is returned, so callers get a resolved object and
     * not just a reference.
     */
    public IWorkItem getWorkItemById(String projectId, String workItemId) throws RemoteException {
        IWorkItem wi = trackerService.getWorkItem(projectId, workItemId);
        wi.resolve();
        return wi;
    }

    /**
     * The keys are registered before delegating, so the lookup and resolve in getWorkItemById run
     * after the key list is set.
     */
    public IWorkItem getWorkItemByIdsWithFields(String projectId, String workItemId, String[] keys)
            throws RemoteException {
        addKeys(keys);
        return getWorkItemById(projectId, workItemId);
    }

    /**
     * Same as getWorkItemById, but the item is addressed by its URI.
     */
    public IWorkItem getWorkItemByUri(SubterraURI uri) throws RemoteException {
        IWorkItem wi = trackerService.getWorkItem(uri);
        wi.resolve();
        return wi;
    }

    public IWorkItem getWorkItemByUriWithFields(SubterraURI uri, String[] keys) throws RemoteException {
        addKeys(keys);
        return getWorkItemByUri(uri);
    }

    /**
     * Reads the item as it was at the given revision, through the data service. When that
     * versioned instance is unresolvable, null is returned instead of an exception, so callers
     * must handle a null result.
     */
    public IWorkItem getWorkItemByUriInRevision(SubterraURI uri, String revision) throws RemoteException {
        IWorkItem workItem = (IWorkItem) dataService.getVersionedInstance(uri, revision);
        if (!workItem.isUnresolvable()) {
            workItem.resolve();
            return workItem;
        }
        return null;
    }

    /**
     * Registers the keys and then delegates, so the revision lookup may also return null here.
     */
    public IWorkItem getWorkItemByUriInRevisionWithFields(SubterraURI uri, String revision, String[] keys)
            throws RemoteException {
        addKeys(keys);
        return getWorkItemByUriInRevision(uri, revision);
    }

    /**
     * Unlimited variant: it passes -1 as the results limit.
     */
    public String[] queryWorkItemUris(String query, String sort) throws RemoteException {
        return queryWorkItemUrisLimited(query, sort, -1);
    }

    public String[] queryWorkItemUrisLimited(String query, String sort, int resultsLimit) throws RemoteException {
        // If the query contains the text isEnterpriseUser: anywhere, no search runs at all.
        // Everything after the marker, up to the end of the line, is split on single spaces. Each
        // token is trimmed and kept only if the license manager reports it as an ALM user. For
        // example, isEnterpriseUser:u1 u2 with only u1 licensed returns {"u1"}, which is a user id
        // and not a URI. Any query text before the marker is ignored in that case.
        Pattern patter = Pattern.compile("isEnterpriseUser:(.*)");
        Matcher matcher = patter.matcher(query);
        if (matcher.find()) {
            // split(" ") keeps the empty tokens between repeated spaces. They trim to empty
            // strings and are checked like any other name.
            String[] users = matcher.group(1).split(" ");
            List<String> enterpriseUsers = new ArrayList<>();
            for (String rawUser : users) {
                String user = rawUser.trim();
                boolean isValid = LicenseSecurityManager.getLicenseManager().isALMUser(user);
                if (isValid) {
                    enterpriseUsers.add(user);
                }
            }
            return enterpriseUsers.toArray(new String[enterpriseUsers.size()]);
        }
        // Queries without the marker fall through to a normal WorkItem search.
        return queryPObjectUrisLimited("WorkItem", query, sort, resultsLimit);
    }

    /**
     * Shared by the work item, module and wiki page URI queries. Only the URI list of the search
     * result is read, and each URI is turned into a string in result order.
     */
    private String[] queryPObjectUrisLimited(String proto, String query, String sort, int resultsLimit) {
        List uris = dataService.searchInstances(proto, query, sort, resultsLimit).getUrisList();
        String[] result = new String[uris.size()];
        int index = 0;
        for (Iterator iter = uris.iterator(); iter.hasNext();) {
            result[index++] = iter.next().toString();
        }
        return result;
    }

    /**
     * Unlimited object query on current data; the fields array is registered as keys before the
     * items are resolved.
     */
    public IWorkItem[] queryWorkItems(String query, String sort, String[] fields) {
        return queryWorkItemsLimited(query, sort, fields, -1);
    }

    /**
     * Same as the baseline variant with a null revision, which searches current data.
     */
    public String[] queryWorkItemUrisBySQL(final String sqlQuery) {
        return queryWorkItemUrisInBaselineBySQL(sqlQuery, null);
    }

    public String[] queryWorkItemUrisInBaselineBySQL(final String sqlQuery, String baselineRevision) {
        return queryPObjectUrisInBaselineBySQL(sqlQuery, baselineRevision);
    }

    /**
     * A null baselineRevision runs the SQL search on current data. Otherwise the same search runs
     * inside doInBaseline, and its result is cast back to a list. sqlQuery is final so that the
     * anonymous RunnableWEx can capture it.
     */
    private String[] queryPObjectUrisInBaselineBySQL(final String sqlQuery, String baselineRevision) {
        IPObjectList pobjects;
        if (baselineRevision == null) {
            pobjects = dataService.sqlSearch(sqlQuery);
        } else {
            pobjects = (IPObjectList) dataService.doInBaseline(baselineRevision, new RunnableWEx<IPObjectList>() {
                public IPObjectList runWEx() throws Exception {
                    return dataService.sqlSearch(sqlQuery);
                }
            });
        }
        List uris = pobjects.getUrisList();
        String[] result = new String[uris.size()];
        int index = 0;
        for (Iterator iter = uris.iterator(); iter.hasNext();) {
            result[index++] = iter.next().toString();
        }
        return result;
    }

    /**
     * Same as the baseline SQL object query with a null revision.
     */
    public IWorkItem[] queryWorkItemsBySQL(final String sqlQuery, final String[] fields) {
        return queryWorkItemsInBaselineBySQL(sqlQuery, null, fields);
    }

    public IWorkItem[] queryWorkItemsInBaselineBySQL(final String sqlQuery, String baselineRevision, final String[] fields) {
        IPObjectList pobjects = queryPObjectsInBaselineBySQL(sqlQuery, baselineRevision, fields);
        return (IWorkItem[]) pobjects.toArray(new IWorkItem[pobjects.size()]);
    }

    /**
     * Unlike the SQL URI variant, this one also registers the field keys first, logs large results
     * through checkPObjectsCount, and resolves every object before returning the list. Document
     * and wiki page SQL queries use it as well.
     */
    private IPObjectList queryPObjectsInBaselineBySQL(final String sqlQuery, String baselineRevision,
            final String[] fields) {
        addKeys(fields);
        IPObjectList pobjects;
        if (baselineRevision == null) {
            pobjects = dataService.sqlSearch(sqlQuery);
        } else {
            pobjects = (IPObjectList) dataService.doInBaseline(baselineRevision, new RunnableWEx<IPObjectList>() {
                public IPObjectList runWEx() throws Exception {
                    return dataService.sqlSearch(sqlQuery);
                }
            });
        }
        checkPObjectsCount(sqlQuery, pobjects);
        pobjects.resolveAll();
        return pobjects;
    }

    /**
     * Unlimited variant of the revision query.
     */
    public IWorkItem[] queryWorkItemsInRevision(String query, String sort, String revision, String[] fields) {
        return queryWorkItemsInRevisionLimited(query, sort, revision, fields, -1);
    }

    /**
     * Current-data variant: it passes a null revision, so no per-object revision lookup happens.
     */
    public IWorkItem[] queryWorkItemsLimited(String query, String sort, String[] fields, int resultsLimit) {
        return queryWorkItemsInRevisionLimited(query, sort, null, fields, resultsLimit);
    }

    public IWorkItem[] queryWorkItemsInRevisionLimited(String query, String sort, String revision, String[] fields,
            int resultsLimit) {
        IPObjectList pobjects = queryPObjectsInRevisionLimited("WorkItem", query, sort, revision, fields,
                resultsLimit);
        return (IWorkItem[]) pobjects.toArray(new IWorkItem[pobjects.size()]);
    }

    /**
     * Core of the non-baseline object queries. When allFields is true, addKeys is skipped;
     * getWikiPages takes that path with a null fields array. The search runs on current data. If a
     * revision is given, the result is then replaced by the objects' versions at that revision.
     */
    private IPObjectList queryPObjectsInRevisionLimited(String proto, String query, String sort, String revision,
            boolean allFields, String[] fields, int resultsLimit) {
        if (!allFields)
            addKeys(fields);
        IPObjectList pobjects = dataService.searchInstances(proto, query, sort, resultsLimit);
        // The size check uses the current-data result, before revision filtering can shrink it.
        checkPObjectsCount(query, pobjects);
        // Revision mapping drops unresolvable objects, so a result at a revision can hold fewer
        // items than the search found. resultsLimit applies to the search, not to the final count.
        if (revision != null)
            pobjects = getResolvableRevisionObjects(pobjects, revision);
        // Resolution happens last, on whichever list is left.
        pobjects.resolveAll();
        return pobjects;
    }

    private IPObjectList queryPObjectsInRevisionLimited(String proto, String query, String sort, String revision,
            String[] fields, int resultsLimit) {
        return queryPObjectsInRevisionLimited(proto, query, sort, revision, false, fields, resultsLimit);
    }

    /**
     * Unlimited URI query in a baseline.
     */
    public String[] queryWorkItemUrisInBaseline(String query, String sort, String baselineRevision) {
        return queryWorkItemUrisInBaselineLimited(query, sort, baselineRevision, -1);
    }

    /**
     * WorkItem form of the shared baseline URI query.
     */
    public String[] queryWorkItemUrisInBaselineLimited(String query, String sort, String baselineRevision,
            int resultsLimit) {
        return queryPObjectUrisInBaselineLimited("WorkItem", query, sort, baselineRevision, resultsLimit);
    }

    /**
     * Same as queryPObjectUrisLimited, but the search runs in the baseline at baselineRevision.
     */
    private String[] queryPObjectUrisInBaselineLimited(String proto, String query, String sort, String baselineRevision,
            int resultsLimit) {
        List uris = dataService.searchInstancesInBaseline(proto, query, sort, resultsLimit, baselineRevision)
                .getUrisList();
        String[] result = new String[uris.size()];
        int index = 0;
        for (Iterator iter = uris.iterator(); iter.hasNext();) {
            result[index++] = iter.next().toString();
        }
        return result;
    }

    /**
     * Unlimited object query in a baseline.
     */
    public IWorkItem[] queryWorkItemsInBaseline(String query, String sort, String baselineRevision, String[] fields) {
        return queryWorkItemsInBaselineLimited(query, sort, baselineRevision, fields, -1);
    }

    /**
     * WorkItem form of the shared baseline object query; the list is converted to an IWorkItem
     * array in result order.
     */
    public IWorkItem[] queryWorkItemsInBaselineLimited(String query, String sort, String baselineRevision,
            String[] fields, int resultsLimit) {
        String proto = "WorkItem";
        IPObjectList pobjects = queryPObjectsInBaselineLimited(proto, query, sort, baselineRevision, fields,
                resultsLimit);
        return (IWorkItem[]) pobjects.toArray(new IWorkItem[pobjects.size()]);
    }

    /**
     * Registers the keys, searches in the baseline, logs large results and resolves all objects.
     * Module and wiki page baseline queries share it.
     */
    private IPObjectList queryPObjectsInBaselineLimited(String proto, String query, String sort, String baselineRevision,
            String[] fields, int resultsLimit) {
        addKeys(fields);
        IPObjectList pobjects = dataService.searchInstancesInBaseline(proto, query, sort, resultsLimit,
                baselineRevision);
        checkPObjectsCount(query, pobjects);
        pobjects.resolveAll();
        return pobjects;
    }

    /**
     * Logs at info level only when the result has more than 100 items: 100 items stay silent,
     * while 101 are logged together with the query text. The list itself is not changed.
     */
    private void checkPObjectsCount(String query, IPObjectList pobjects) {
        if (pobjects.size() > 100) {
            Logger
                    .getLogger(TrackerWebService.class)
                    .info(
                            "Web services query with big result executed: size=" + pobjects.size() + ", query=" + query);
        }
    }

    /**
     * Rebuilds the list one object at a time. Each item's object id is looked up again at the
     * revision, through the same data service the list came from. Items whose versioned instance
     * is unresolvable are left out, and the rest keep their order. For example, three results
     * where the second is unresolvable at that revision give a two-item list.
     */
    private static IPObjectList getResolvableRevisionObjects(IPObjectList objs, String revision) {
        List<IPObject> objsInRevision = new ArrayList<>(objs.size());
        IDataService dataSvc = objs.getDataService();
        for (int i = 0; i < objs.size(); ++i) {
            IPObject obj = (IPObject) objs.get(i);
            IPObject versionedObj = dataSvc.getVersionedInstance(obj.getObjectId(), revision);
            if (!versionedObj.isUnresolvable()) {
                objsInRevision.add(versionedObj);
            }
        }
        return new PObjectList(dataSvc, objsInRevision);
    }

    /**
     * Counts the WorkItem instances that match the query, without returning them.
     */
    public int getWorkItemsCount(String query) {
        return dataService.getInstancesCount("WorkItem", query);
    }

    /**
     * Items that were never saved are rejected with RemoteException; otherwise the item is saved.
     */
    public void updateWorkItem(IWorkItem content) throws RemoteException {
        if (!content.isPersisted())
            throw new RemoteException("Can't update non existing workitem.");

        content.save();
    }

    /**
     * Finds the enumeration for an enum id in the project's context and returns every option,
     * without filtering by a control value.
     */
    public IEnumOption[] getAllEnumOptionsForId(String projectID, String enumId) {
        IProject project = trackerService.getTrackerProject(projectID);
        IEnumeration ienum = dataService.getEnumerationForEnumId(TypeFactory.getInstance().getEnumType(enumId),
                project.getContextId());
        List options = ienum.getAllOptions();
        return (IEnumOption[]) options.toArray(new IEnumOption[options.size()]);
    }

    /**
     * Finds the enumeration through the WorkItem field key instead of the enum id; all options are
     * returned.
     */
    public IEnumOption[] getAllEnumOptionsForKey(String projectID, String key) {
        IProject project = trackerService.getTrackerProject(projectID);
        IEnumeration enumeration = dataService.getEnumerationForKey("WorkItem", key, project.getContextId());
        List options = enumeration.getAllOptions();
        return (IEnumOption[]) options.toArray(new IEnumOption[options.size()]);
    }

    /**
     * A custom field defined for this control value takes priority. If one exists for the key, the
     * WorkItem prototype, the project context and controlValue, its type must be an enum type, or
     * a WebserviceException is raised, and that enum supplies the options. Otherwise the
     * enumeration bound to the key is used. In both cases only the options available for
     * controlValue are returned.
     */
    public IEnumOption[] getEnumOptionsForKeyWithControl(String projectId, String key, String controlValue)
            throws RemoteException {
        IContextId contextId = getProjectSafe(projectId).getContextId();
        ICustomFieldsService cfService = dataService.getCustomFieldsService();
        IEnumeration enumeration;
        if (cfService.isCustomFieldDefined(key, "WorkItem", contextId, controlValue)) {
            ICustomField customField = cfService.getCustomField(key, "WorkItem", contextId, controlValue);
            if (!(customField.getType() instanceof IEnumType)) {
                throw new WebserviceException("Enumeration type expected: project=" + projectId + ", key=" + key
                        + ", control=" + controlValue + ", found: " + customField.getType());
            }
            enumeration = dataService.getEnumerationForEnumId((IEnumType) customField.getType(), contextId);
        } else {
            enumeration = dataService.getEnumerationForKey("WorkItem", key, contextId);
        }
        List options = enumeration.getAvailableOptions(controlValue);
        return (IEnumOption[]) options.toArray(new IEnumOption[options.size()]);
    }

    /**
     * Enum id variant: the type comes from TypeFactory, and only the options available for
     * controlValue are returned.
     */
    public IEnumOption[] getEnumOptionsForIdWithControl(String projectId, String enumID, String controlValue)
            throws RemoteException {
        IEnumType type = TypeFactory.getInstance().getEnumType(enumID);
        IEnumeration enumeration = dataService.getEnumerationForEnumId(type, getProjectSafe(projectId).getContextId());
        List options = enumeration.getAvailableOptions(controlValue);
        return (IEnumOption[]) options.toArray(new IEnumOption[options.size()]);
    }

    /**
     * Returns the field key whose value controls which options of this enumeration are available.
     */
    public String getEnumControlKeyForId(String projectId, String enumID) throws RemoteException {
        IEnumType type = TypeFactory.getInstance().getEnumType(enumID);
        IEnumeration enumeration = dataService.getEnumerationForEnumId(type, getProjectSafe(projectId).getContextId());
        return enumeration.getControlKey();
    }

    /**
     * Key-based variant of getEnumControlKeyForId; an unknown project raises WebserviceException
     * through getProjectSafe.
     */
    public String getEnumControlKeyForKey(String projectId, String key) throws RemoteException {
        IEnumeration enumeration = dataService.getEnumerationForKey("WorkItem", key, getProjectSafe(projectId)
                .getContextId());
        return enumeration.getControlKey();
    }

    /**
     * Converts the options one by one and keeps the array positions, so result[i] always
     * corresponds to enumOptions[i].
     */
    private EnumOptionId[] toEnumOptionIds(IEnumOption[] enumOptions) {
        EnumOptionId[] result = new EnumOptionId[enumOptions.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = toEnumOptionId(enumOptions[i]);
        }
        return result;
    }

    /**
     * Priority options need the PriorityOptionId subtype; every other option becomes a plain
     * EnumOptionId that carries only its id.
     */
    private EnumOptionId toEnumOptionId(IEnumOption option) {
        if (option instanceof IPriorityOpt) {
            return new PriorityOptionId(option.getId());
        } else {
            return new EnumOptionId(option.getId());
        }
    }

    public EnumOptionId[] getAllEnumOptionIdsForId(String projectID, String enumID) {
        return toEnumOptionIds(getAllEnumOptionsForId(projectID, enumID));
    }

    public EnumOptionId[] getAllEnumOptionIdsForKey(String projectID, String key) {
        return toEnumOptionIds(getAllEnumOptionsForKey(projectID, key));
    }

    /**
     * The control value is read from the work item itself, using the enumeration's control key, so
     * the returned ids depend on the item's current field values.
     */
    private EnumOptionId[] getAvailableOptionIds(IWorkItem wi, IEnumeration enumeration) {
        List options = enumeration.getAvailableOptions(wi.getValue(enumeration.getControlKey()));
        IEnumOption[] optionsArray = (IEnumOption[]) options.toArray(new IEnumOption[options.size()]);
        return toEnumOptionIds(optionsArray);
    }

    /**
     * The enumeration is looked up by the item's prototype name and context, so the same key can
     * give different options in different projects.
     */
    public EnumOptionId[] getAvailableEnumOptionIdsForKey(SubterraURI workitemURI, String key) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IEnumeration enumeration = dataService.getEnumerationForKey(wi.getPrototype().getName(), key, wi.getContextId());
        return getAvailableOptionIds(wi, enumeration);
    }

    public EnumOptionId[] getAvailableEnumOptionIdsForId(SubterraURI workitemURI, String enumID) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IEnumType type = TypeFactory.getInstance().getEnumType(enumID);
        IEnumeration enumeration = dataService.getEnumerationForEnumId(type, wi.getContextId());
        return getAvailableOptionIds(wi, enumeration);
    }

    /**
     * Wraps the client id as an option of the enumeration bound to the key, with the work item as
     * the owner of the wrapped option.
     */
    public IEnumOption getEnumOptionWithKey(SubterraURI workitemURI, String key, EnumOptionId id) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IEnumeration enumeration = dataService.getEnumerationForKey(wi.getPrototype().getName(), key, wi.getContextId());
        return enumeration.wrapOption(id.getId(), wi);
    }

    public IEnumOption getEnumOptionWithEnumId(SubterraURI workitemURI, String enumId, EnumOptionId id) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IEnumType type = TypeFactory.getInstance().getEnumType(enumId);
        IEnumeration enumeration = dataService.getEnumerationForEnumId(type, wi.getContextId());
        return enumeration.wrapOption(id.getId(), wi);
    }

    /**
     * When the enumeration has no control key, null is passed as the control value. Otherwise the
     * object's current value for that key filters the options.
     */
    private IEnumOption[] getEnumOptions(IPObject pobject, IEnumeration enumeration) {
        String controlKey = enumeration.getControlKey();
        Object controlValue = null;
        if (controlKey != null) {
            controlValue = pobject.getValue(controlKey);
        }
        List<IEnumOption> options = enumeration.getAvailableOptions(controlValue);
        return options.toArray(new IEnumOption[options.size()]);
    }

    public IEnumOption[] getEnumOptionsForKey(SubterraURI workitemURI, String key) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        return getEnumOptionsForKeyInternal(wi, key);
    }

    @NotNull
    private IEnumOption[] getEnumOptionsForKeyInternal(@NotNull IPObject pobject, @NotNull String key) {
        IEnumeration enumeration = dataService.getEnumerationForKey(pobject.getPrototype().getName(), key,
                pobject.getContextId());
        return getEnumOptions(pobject, enumeration);
    }

    /**
     * A custom field with a dependency mapping is answered from that mapping using the filter.
     * Fields without one ignore the filter and return the options available for the object's
     * control value.
     */
    @NotNull
    public IEnumOption[] getFilteredEnumOptionsForKey(@NotNull SubterraURI uri, @NotNull String key,
            @Nullable String filter) {
        IPObject pobject = dataService.getInstance(uri);
        IRelationMapping dependencyMapping = pobject.getCustomFieldPrototype(key).getDependencyMapping();
        if (dependencyMapping != null) {
            return getFilteredEnumOptionsForMapping(dependencyMapping, filter);
        } else {
            return getEnumOptionsForKeyInternal(pobject, key);
        }
    }

    /**
     * The array always has the size of the filtered collection. A value that is not an IEnumOption
     * leaves null in its slot, so callers can receive arrays with null entries. An empty
     * collection gives an empty array.
     */
    @NotNull
    private IEnumOption[] getFilteredEnumOptionsForMapping(@NotNull IRelationMapping dependencyMapping,
            @Nullable String filter) {
        Collection<? extends Object> filteredValues = dependencyMapping.getFilteredValues(filter);
        IEnumOption[] result = new IEnumOption[filteredValues.size()];
        int i = 0;
        for (Object filteredValue : filteredValues) {
            IEnumOption enumOption = null;
            if (filteredValue instanceof IEnumOption) {
                enumOption = (IEnumOption) filteredValue;
            }
            result[i++] = enumOption;
        }
        return result;
    }

    /**
     * Enum id counterpart of getEnumOptionsForKey; control-value filtering works the same way,
     * through getEnumOptions.
     */
    public IEnumOption[] getEnumOptionsForId(SubterraURI workitemURI, String enumId) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IEnumType type = TypeFactory.getInstance().getEnumType(enumId);
        IEnumeration enumeration = dataService.getEnumerationForEnumId(type, wi.getContextId());
        return getEnumOptions(wi, enumeration);
    }

    /**
     * Registers the field keys, searches Revision objects and resolves all of them. No results
     * limit is applied.
     */
    public IRevision[] queryRevisions(String query, String sort, String[] fields) {
        addKeys(fields);
        IPObjectList revisions = dataService.searchInstances("Revision", query, sort);
        revisions.resolveAll();
        return (IRevision[]) revisions.toArray(new IRevision[revisions.size()]);
    }

    /**
     * With includeInternal false, the query is combined with internalCommit:false through the
     * query helper, which excludes internal commits. With true, the query is used unchanged.
     */
    public String[] queryRevisionUris(String query, String sort, boolean includeInternal) {
        IPrototype revisionProto = dataService.getPrototype("Revision");
        if (!includeInternal) {
            query = dataService.getQueryHelper().andQuery(query, "internalCommit:false");
        }
        List uris = dataService.searchInstances(revisionProto, query, sort).getUrisList();
        String[] result = new String[uris.size()];
        int index = 0;
        for (Iterator iter = uris.iterator(); iter.hasNext();) {
            result[index++] = iter.next().toString();
        }
        return result;
    }

    public IRevision getRevision(String repositoryName, String revisionId) {
        return dataService.getRevision(repositoryName, revisionId);
    }

    /**
     * Only IRevision instances are accepted. Any other object type raises WrongURIException, which
     * names the expected and the actual class.
     */
    public IRevision getRevisionByUri(SubterraURI revisionURI) throws RemoteException {
        IPObject object = dataService.getInstance(revisionURI);
        if (object instanceof IRevision) {
            return (IRevision) object;
        }
        throw new WrongURIException(IRevision.class, object.getClass(), revisionURI);
    }

    /**
     * A null instance gives an empty array. Otherwise the linked work items come from adapting the
     * revision to ITrackerRevision.
     */
    public IWorkItem[] getWorkItemsLinkedToRevision(SubterraURI revisionURI) {

        IRevision revision = (IRevision) dataService.getInstance(revisionURI);
        if (revision != null) {
            ITrackerRevision trackerRevision = (ITrackerRevision) revision.adapt(ITrackerRevision.class);
            Collection<IWorkItem> linkedWIs = trackerRevision.getLinkedWIs();
            return linkedWIs.toArray(new IWorkItem[linkedWIs.size()]);
        }
        return new IWorkItem[0];
    }

    public IWorkItem[] getWorkItemsLinkedToRevisionWithFields(SubterraURI revisionURI, String[] keys) {
        addKeys(keys);
        return getWorkItemsLinkedToRevision(revisionURI);
    }

    /**
     * The new work record is saved directly; the work item itself is not saved here.
     */
    public void createWorkRecord(SubterraURI workitemURI, IUser user, DateOnly date, DurationTime timeSpent) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        wi.createWorkRecord(user, date, timeSpent).save();
    }

    /**
     * A null type skips the reverse mapping, and a null type option is passed on. Otherwise the id
     * is mapped in the work item's context, against the work-record-type enumeration.
     */
    public void createWorkRecordWithTypeAndComment(SubterraURI workitemURI, IUser user, DateOnly date,
            EnumOptionId type, DurationTime timeSpent, String comment) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IWorkRecordTypeOpt typeEnum = null;
        if (type != null) {
            typeEnum = (IWorkRecordTypeOpt) reverseEnumIDMapping(wi, type, "work-record-type");
        }
        wi.createWorkRecord(user, date, typeEnum, timeSpent, comment).save();
    }

    /**
     * The work record URI must point to an IWorkRecord, and removal goes through the owning work
     * item. No save call follows here.
     */
    public void deleteWorkRecord(SubterraURI workitemURI, SubterraURI workRecordURI) throws RemoteException {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IPObject object = dataService.getInstance(workRecordURI);
        if (object instanceof IWorkRecord) {
            IWorkRecord workRecord = (IWorkRecord) object;
            wi.deleteWorkRecord(workRecord);
        } else {
            throw new WrongURIException(IWorkRecord.class, object.getClass(), workRecordURI);
        }
    }

    /**
     * Unlike most of the add and remove methods below, this one saves the work item whether or not
     * addHyperlink reported a change.
     */
    public boolean addHyperlink(SubterraURI workitemURI, String url, EnumOptionId role) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        boolean result = wi.addHyperlink(url, reverseEnumIDMapping(wi, role, "hyperlink-role"));
        wi.save();
        return result;
    }

    public boolean removeHyperlink(SubterraURI workitemURI, String url) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        boolean result = wi.removeHyperlink(url);
        wi.save();
        return result;
    }

    /**
     * The assignee is looked up by id through the projects service. The item is saved only when
     * addAssignee reports a change.
     */
    public boolean addAssignee(SubterraURI workitemURI, String assigneeId) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IUser assignee = trackerService.getProjectsService().getUser(assigneeId);
        boolean result = wi.addAssignee(assignee);
        if (result) {
            wi.save();
        }
        return result;
    }

    public boolean removeAssignee(SubterraURI workitemURI, String assigneeId) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IUser assignee = trackerService.getProjectsService().getUser(assigneeId);
        boolean result = wi.removeAssignee(assignee);
        if (result) {
            wi.save();
        }
        return result;
    }

    /**
     * Delegates to addComment with no title and drops the URI it returns.
     */
    @Deprecated
    public void createComment(SubterraURI workitemURI, Text content) throws RemoteException {
        addComment(workitemURI, null, content);
    }

    /**
     * Older way to create a comment, which accepts only work items and comments as parents and can
     * be restricted by visibleTo. A null array stays null instead of becoming an empty list. Both
     * the new comment and its parent are saved.
     */
    @Deprecated
    public SubterraURI createCommentNew(SubterraURI parentUri, String title, Text content, String[] visibleTo)
            throws RemoteException {
        IPObject parentObject = dataService.getInstance(parentUri);
        List<String> visibleToList = null;
        if (visibleTo != null) {
            visibleToList = Arrays.asList(visibleTo);
        }
        IComment comment = null;
        if (parentObject instanceof IWorkItem) {
            IWorkItem wi = (IWorkItem) parentObject;
            comment = wi.createComment(content, title, visibleToList);
        } else if (parentObject instanceof IComment) {
            IComment parentComment = (IComment) parentObject;
            comment = parentComment.createChildComment(content, title, visibleToList);
        } else {
            throw new WrongURIException(new Class[] { IWorkItem.class, IComment.class }, parentObject.getClass(),
                    parentUri);
        }
        comment.save();
        parentObject.save();
        return comment.getUri();
    }

    /**
     * Replaces the whole tag set: the existing tags are cleared first, and then each given id is
     * added. Passing null or an empty array leaves the comment with no tags. The comment is saved
     * once at the end.
     */
    public void setCommentTags(SubterraURI commentURI, EnumOptionId[] tags) {
        ICommentBase comment = (ICommentBase) dataService.getInstance(commentURI);
        IEnumSet<ICommentTagOpt> commentTags = comment.getTags();
        commentTags.clear();
        if (tags != null) {
            for (EnumOptionId tagOption : tags) {
                commentTags.addOption(tagOption.getId());
            }
        }
        comment.save();
    }

    /**
     * Works for any ICommentBase URI; other object types make the cast fail.
     */
    public void setResolvedComment(SubterraURI commentURI, boolean resolved) {
        ICommentBase comment = (ICommentBase) dataService.getInstance(commentURI);
        comment.setResolvedComment(resolved);
        comment.save();
    }

    public boolean isResolvedComment(SubterraURI commentURI) {
        ICommentBase comment = (ICommentBase) dataService.getInstance(commentURI);
        return comment.isResolvedComment();
    }

    /**
     * The external URI string is parsed with java.net.URI first, so a syntax error becomes a
     * WebserviceException before anything changes. The role is mapped through the wi-link-role
     * enumeration, and the item is saved only when the add reports a change.
     */
    public boolean addExternallyLinkedItem(SubterraURI workitemURI, String linkedExternalWorkitemURI, EnumOptionId role)
            throws RemoteException {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        URI externURI = null;
        try {
            externURI = new URI(linkedExternalWorkitemURI);
        } catch (URISyntaxException e) {
            throw new WebserviceException("Passed uri to an external work item is not a valid URI.");
        }
        boolean result = wi.addExternallyLinkedItem(externURI, reverseEnumIDMapping(wi, role, "wi-link-role"));
        if (result) {
            wi.save();
        }
        return result;
    }

    /**
     * Same pattern for OSLC resources, using the oslc-link-role enumeration and the given label.
     * The final false argument is passed on as a constant.
     */
    public boolean addLinkedOslcItem(@Nullable SubterraURI workitemURI, @Nullable String linkedOslcResourceURI,
            @Nullable EnumOptionId role, @Nullable String label) throws RemoteException {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        URI oslcURI = null;
        try {
            oslcURI = new URI(linkedOslcResourceURI);
        } catch (URISyntaxException e) {
            throw new WebserviceException("Passed uri to an oslc resource is not a valid URI.");
        }
        boolean result = wi.addLinkedOslcResource(oslcURI, reverseEnumIDMapping(wi, role, "oslc-link-role"), label, false);
        if (result) {
            wi.save();
        }
        return result;
    }

    public boolean addLinkedItem(SubterraURI workitemURI, SubterraURI linkedWorkitemURI, EnumOptionId role) {
        return addLinkedItemWithRev(workitemURI, linkedWorkitemURI, role, null, false);
    }

    /**
     * Both ends are looked up by URI, and the role is mapped in the source item's context and cast
     * to ILinkRoleOpt. revision and suspect are handed to addLinkedItem as given; addLinkedItem
     * passes null and false here.
     */
    public boolean addLinkedItemWithRev(SubterraURI workitemURI, SubterraURI linkedWorkitemURI, EnumOptionId role,
            String revision, boolean suspect) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IWorkItem link = trackerService.getWorkItem(linkedWorkitemURI);
        boolean result = wi.addLinkedItem(link, (ILinkRoleOpt) reverseEnumIDMapping(wi, role, "wi-link-role"),
                revision, suspect);
        if (result) {
            wi.save();
        }
        return result;
    }

    public boolean removeExternallyLinkedItem(SubterraURI workitemURI, String linkedExternalWorkitemURI,
            EnumOptionId role) throws RemoteException {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        URI externURI = null;
        try {
            externURI = new URI(linkedExternalWorkitemURI);
        } catch (URISyntaxException e) {
            throw new WebserviceException("Passed uri to an external work item is not a valid URI.");
        }
        boolean result = wi.removeExternallyLinkedItem(externURI,
                reverseEnumIDMapping(wi, role, "wi-link-role"));
        if (result) {
            wi.save();
        }
        return result;
    }

    /**
     * Removal uses the same wi-link-role mapping as adding, so the same role id has to be supplied
     * to remove a link.
     */
    public boolean removeLinkedItem(SubterraURI workitemURI, SubterraURI linkedItemURI, EnumOptionId role) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IWorkItem item = trackerService.getWorkItem(linkedItemURI);
        boolean result = wi.removeLinkedItem(item, reverseEnumIDMapping(wi, role, "wi-link-role"));
        if (result) {
            wi.save();
        }
        return result;
    }

    /**
     * The category is found by id in the work item's own project before it is added.
     */
    public boolean addCategory(SubterraURI workitemURI, String categoryId) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        boolean result = wi.addCategory(trackerService.getTrackerProject(wi.getProject()).getCategory(categoryId));
        if (result) {
            wi.save();
        }
        return result;
    }

    public boolean removeCategory(SubterraURI workitemURI, String categoryId) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        ICategory category = trackerService.getTrackerProject(wi.getProject()).getCategory(categoryId);
        boolean result = wi.removeCategory(category);
        if (result) {
            wi.save();
        }
        return result;
    }

    /**
     * A null repository name is passed on, and addExternalLinkedRevision hands it unchanged to the
     * work item.
     */
    public boolean addLinkedRevision(SubterraURI workitemURI, String revisionId) {
        return addExternalLinkedRevision(workitemURI, null, revisionId);
    }

    public boolean addExternalLinkedRevision(SubterraURI workitemURI, String repositoryName, String revisionId) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        boolean result = wi.addLinkedRevision(repositoryName, revisionId);
        if (result) {
            wi.save();
        }
        return result;
    }

    public boolean removeLinkedRevision(SubterraURI workitemURI, String revisionId) {
        return removeExternalLinkedRevision(workitemURI, null, revisionId);
    }

    public boolean removeExternalLinkedRevision(SubterraURI workitemURI, String repositoryName, String revisionId) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        boolean result = wi.removeLinkedRevision(repositoryName, revisionId);
        if (result) {
            wi.save();
        }
        return result;
    }

    /**
     * The constraint is mapped through the planning-constrains enumeration, spelled as in the
     * code, and then cast to IPlanningConstraintOpt.
     */
    public boolean addPlaningContraint(SubterraURI workitemURI, Date date, EnumOptionId constraint) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        boolean result = wi.addPlanningConstraint(date,
                (IPlanningConstraintOpt) reverseEnumIDMapping(wi, constraint, "planning-constrains"));
        if (result) {
            wi.save();
        }
        return result;
    }

    /**
     * The attachment bytes are wrapped in an in-memory stream. The attachment is saved first, then
     * its work item.
     */
    public void createAttachment(SubterraURI workitemURI, String fileName, String title, byte[] data) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IAttachment attachment = wi.createAttachment(fileName, title, new ByteArrayInputStream(data));
        attachment.save();
        wi.save();
    }

    /**
     * Each null argument leaves that part unchanged, so a call with only data replaces the content
     * and keeps the file name and title. Only the attachment is saved.
     */
    public void updateAttachment(SubterraURI workitemURI, String id, String fileName, String title, byte[] data) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IAttachment attachment = wi.getAttachment(id);
        if (fileName != null) {
            attachment.setValue("fileName", fileName);
        }
        if (title != null) {
            attachment.setValue("title", title);
        }
        if (data != null) {
            attachment.setDataStream(new ByteArrayInputStream(data));
        }
        attachment.save();
    }

    /**
     * Deletion goes through the data service, not through the work item, and no save of the item
     * follows.
     */
    public void deleteAttachment(SubterraURI workitemURI, String id) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IAttachment attachment = wi.getAttachment(id);
        dataService.delete(attachment);
    }

    public boolean removePlaningConstraint(SubterraURI workitemURI, Date date, EnumOptionId constraint) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        boolean result = wi.removePlanningConstraint(date,
                (IPlanningConstraintOpt) reverseEnumIDMapping(wi, constraint, "planning-constrains"));
        if (result) {
            wi.save();
        }
        return result;
    }

    /**
     * addAprovee and save run every time; there is no return value to report whether anything
     * changed.
     */
    public void addApprovee(SubterraURI workitemURI, String approveeId) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IUser approvee = trackerService.getProjectsService().getUser(approveeId);
        wi.addAprovee(approvee);
        wi.save();
    }

    /**
     * Scans the approvals in order and uses the first one whose user id equals approveeId. The new
     * status is mapped through the approval-status enumeration. If nothing matches, a
     * WebserviceException is thrown and nothing is saved.
     */
    public void editApproval(SubterraURI workitemURI, String approveeId, EnumOptionId status) throws RemoteException {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IApprovalStruct match = null;
        for (Iterator iter = wi.getApprovals().iterator(); iter.hasNext();) {
            IApprovalStruct approval = (IApprovalStruct) iter.next();
            if (approval.getUser().getId().equals(approveeId)) {
                match = approval;
                break;
            }
        }
        if (match != null) {
            match.setStatus((IApprovalStatusOpt) reverseEnumIDMapping(wi, status, "approval-status"));
            wi.save();
        } else {
            throw new WebserviceException("No mathing approval found.");
        }
    }

    public void removeApprovee(SubterraURI workitemURI, String approveeId) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IUser approvee = trackerService.getProjectsService().getUser(approveeId);
        wi.removeApprovee(approvee);
        wi.save();
    }

    /**
     * Returns the link structs reported as back links of this item.
     */
    public ILinkedWorkItemStruct[] getBackLinkedWorkitems(SubterraURI workitemURI) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        Collection backLinks = wi.getLinkedWorkItemsStructsBack();
        return (ILinkedWorkItemStruct[]) backLinks.toArray(new ILinkedWorkItemStruct[backLinks.size()]);
    }

    /**
     * The allowed users are resolved together, then converted to an array in list order.
     */
    public IUser[] getAllowedAssignees(SubterraURI workitemURI) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IPObjectList allowedAssignees = wi.getAllowedAssignees();
        allowedAssignees.resolveAll();
        return (IUser[]) allowedAssignees.toArray(new IUser[allowedAssignees.size()]);
    }

    public IUser[] getAllowedApprovers(SubterraURI workitemURI) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        IPObjectList allowedApprovers = wi.getAllowedApprovers();
        allowedApprovers.resolveAll();
        return (IUser[]) allowedApprovers.toArray(new IUser[allowedApprovers.size()]);
    }

    public void doAutoassign(SubterraURI workitemURI) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        wi.doAutoAssign();
        wi.save();
    }

    /**
     * No save follows doAutoSuspect here.
     */
    public void doAutoSuspect(SubterraURI workitemURI) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        wi.doAutoSuspect();
    }

    /**
     * Builds a CustomField carrier holding the key, the item's URI, the current value and the live
     * item as its parent. setCustomField later reads that parent back.
     */
    public CustomField getCustomField(SubterraURI workitemURI, String key) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        CustomField result = new CustomField();
        result.setKey(key);
        result.setParentItemURI(wi.getUri());
        result.setValue(wi.getCustomField(key));
        result.setParent(wi);
        return result;
    }

    /**
     * Field definitions are read from a temporary work item of the given type, so a type can be
     * described before any item of it exists.
     */
    public CustomFieldType getDefinedCustomFieldType(String projectId, String typeId, String key)
            throws RemoteException {
        IWorkItem tempWi = createTempWi(projectId, typeId);
        return getCustomFieldType(tempWi, key);
    }

    public CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String typeId) throws RemoteException {
        IWorkItem tempWi = createTempWi(projectId, typeId);
        return getCustomFieldTypes(tempWi);
    }

    /**
     * Creates a work item of typeId in the project without saving it. Callers here only read
     * definitions or the initial workflow action from it.
     */
    private IWorkItem createTempWi(String projectId, String typeId) throws RemoteException {
        ITrackerProject project = getProjectSafe(projectId);
        IWorkItem tempWi = project.createWorkItem(typeId);
        return tempWi;
    }

    /**
     * Turns a missing project into a WebserviceException that names the id, instead of returning
     * null.
     */
    private ITrackerProject getProjectSafe(String projectId) throws WebserviceException {
        ITrackerProject project = trackerService.getTrackerProject(projectId);
        if (project == null) {
            throw new WebserviceException("Project " + projectId + " does not exist.");
        }
        return project;
    }

    public CustomFieldType getCustomFieldType(SubterraURI workitemURI, String key) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        return getCustomFieldType(wi, key);
    }

    public CustomFieldType[] getCustomFieldTypes(SubterraURI workitemURI) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        return getCustomFieldTypes(wi);
    }

    /**
     * Builds one CustomFieldType per custom field name, in the order of the item's custom field
     * list.
     */
    private CustomFieldType[] getCustomFieldTypes(IWorkItem wi) {
        Collection<String> customFieldNames = wi.getCustomFieldsList();
        Collection<CustomFieldType> customFieldTypes = new ArrayList<>(customFieldNames.size());
        for (String key : customFieldNames) {
            customFieldTypes.add(getCustomFieldType(wi, key));
        }
        return customFieldTypes.toArray(new CustomFieldType[customFieldTypes.size()]);
    }

    private CustomFieldType getCustomFieldType(IWorkItem wi, String key) {
        ICustomField customField = wi.getCustomFieldPrototype(key);
        return wrapCustomField(customField);
    }

    /**
     * Builds the client-side description of a custom field. The mapping registered for the
     * WorkItem prototype is asked for a field mapping keyed by the type's string form, and that
     * mapping converts the type before its XML QName is looked up. A default value on a
     * multi-valued field is wrapped in a one-element collection before mapping, so it has the same
     * collection shape as multi values. Any MappingException becomes an
     * InternalConfigurationException.
     */
    static CustomFieldType wrapCustomField(ICustomField customField) {
        IType type = customField.getType();
        // The wrapper subtype is chosen from the unmapped type; the mapped type only affects the
        // QName.
        CustomFieldType result = createCustomFieldType(type);
        result.setDescription(customField.getDescription());
        result.setId(customField.getId());
        result.setName(customField.getName());
        result.setRequired(customField.isRequired());
        result.setDependsOn(customField.getDependsOn());
        result.setMulti(customField.isMulti());
        try {
            FieldMapping mapping = MappingRegistry.getInstance()
                    .getMapping("WorkItem").getFieldMapping(
                            type.toString(), type);
            type = mapping.mapIType(type);
            QName xmlType = CydeviaTypeResolverRegistry.getInstance().getTypeQName(type);
            result.setType(xmlType);
            Object defaultValue = customField.getDefaultValue();
            if (defaultValue != null) {
                if (customField.isMulti()) {
                    @SuppressWarnings("unchecked")
                    Collection defaultCollection = new ArrayList(1);
                    defaultCollection.add(defaultValue);
                    defaultValue = defaultCollection;
                }
                result.setDefaultValue(mapping.mapValue(defaultValue));
            }
            return result;
        } catch (MappingException e) {
            throw new InternalConfigurationException("Faied to map custom field.", e);
        }

    }

    /**
     * Enum types give an EnumCustomFieldType with the enumeration id. List types recurse into
     * their item type, so a list of enum values is described by its enum item type. All other
     * types get a plain CustomFieldType.
     */
    private static CustomFieldType createCustomFieldType(IType type) {
        if (type instanceof IEnumType) {
            IEnumType enumType = (IEnumType) type;
            return new EnumCustomFieldType(enumType.getEnumerationId());
        } else if (type instanceof IListType) {
            IListType listType = (IListType) type;
            return createCustomFieldType(listType.getItemType());
        } else {
            return new CustomFieldType();
        }
    }

    /**
     * The work item comes from the CustomField's parent, not from a new lookup. setValue is
     * skipped only when the current value is the very same object reference, and the item is saved
     * in every case.
     */
    public void setCustomField(CustomField customField) {
        IWorkItem wi = customField.getParent();
        Object value = customField.getValue();
        String key = customField.getKey();
        if (wi.getValue(key) != value) {
            wi.setValue(key, value);
        }
        wi.save();
    }

    public String[] getCustomFieldKeys(SubterraURI workitemURI) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        return getCustomFieldKeys(wi);
    }

    private String[] getCustomFieldKeys(IWorkItem wi) {

        Collection customFields = wi.getCustomFieldsList();
        return (String[]) customFields.toArray(new String[customFields.size()]);
    }

    /**
     * Like getCustomFieldKeys, but taken from a temporary item of the given type in the given
     * project.
     */
    public String[] getDefinedCustomFieldKeys(String projectId, String typeId) throws RemoteException {
        IWorkItem wi = createTempWi(projectId, typeId);
        return getCustomFieldKeys(wi);
    }

    /**
     * All named fields are cleared first and then saved once, so the clearing is written in a
     * single save.
     */
    public void setFieldsNull(SubterraURI workitemURI, String[] fields) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        for (String field : fields) {
            wi.setValue(field, null);
        }
        wi.save();
    }

    /**
     * Parses a duration string with the platform duration factory and returns its hours as a
     * float.
     */
    public float getDurationHours(String duration) {
        DurationTime durationTime = DurationTimeFactory.durationTime().parseDuration(duration);
        return durationTime.getHours();
    }

    /**
     * Baseline search with no limit; every result is resolved.
     */
    public IBaseline[] queryBaselines(String query, String sort) {
        IPObjectList baselines = dataService.searchInstances("Baseline", query, sort);
        baselines.resolveAll();
        return (IBaseline[]) baselines.toArray(new IBaseline[baselines.size()]);
    }

    /**
     * A null URI is rejected before the lookup. The object is cast to IWorkflowObject, reset by
     * the workflow manager, and then saved.
     */
    public void resetWorkflow(@Nullable SubterraURI workflowObjectURI) throws IllegalArgumentException {
        if (null == workflowObjectURI) {
            throw new IllegalArgumentException("workflowObjectURI is null");
        }
        IWorkflowObject wo = (IWorkflowObject) trackerService.getDataService().getInstance(workflowObjectURI);
        trackerService.getWorkflowManager().resetWorkflow(wo);
        wo.save();
    }

    /**
     * Each available action is wrapped with a null reason, in the order the workflow manager
     * returns them.
     */
    @NotNull
    public WorkflowActionWrapper[] getAvailableActions(@Nullable SubterraURI workitemURI) throws IllegalArgumentException {
        if (null == workitemURI) {
            throw new IllegalArgumentException("workflowObjectURI is null");
        }
        IWorkflowObject wo = (IWorkflowObject) trackerService.getDataService()
                .getInstance(workitemURI);
        IWorkflowAction[] actions = trackerService.getWorkflowManager().getAvailableActions(wo);
        WorkflowActionWrapper[] result = new WorkflowActionWrapper[actions.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new WorkflowActionWrapper(actions[i], null);
        }
        return result;
    }

    /**
     * Each unavailable action is wrapped together with the reason string the manager mapped it to.
     * The output order follows the map's key iteration.
     */
    @NotNull
    public WorkflowActionWrapper[] getUnavailableActions(@Nullable SubterraURI workitemURI) throws IllegalArgumentException {
        if (null == workitemURI) {
            throw new IllegalArgumentException("workflowObjectURI is null");
        }
        IWorkflowObject wo = (IWorkflowObject) trackerService.getDataService().getInstance(
                workitemURI);
        Map<IWorkflowAction, String> actions = trackerService.getWorkflowManager().getUnavailableActions(wo);
        WorkflowActionWrapper[] result = new WorkflowActionWrapper[actions.size()];
        int i = 0;
        for (IWorkflowAction action : actions.keySet()) {
            result[i] = new WorkflowActionWrapper(action, actions.get(action));
            i++;
        }
        return result;
    }

    /**
     * actionId goes unchanged to the workflow manager, and the object is saved after the action
     * runs.
     */
    public void performWorkflowAction(@Nullable SubterraURI workitemURI, int actionId) throws IllegalArgumentException {
        if (null == workitemURI) {
            throw new IllegalArgumentException("workflowObjectURI is null");
        }
        IWorkflowObject wo = (IWorkflowObject) trackerService.getDataService()
                .getInstance(workitemURI);
        trackerService.getWorkflowManager().performAction(wo, actionId);
        wo.save();
    }

    @Nullable
    public WorkflowActionWrapper getInitialWorkflowAction(@Nullable SubterraURI workitemURI) throws IllegalArgumentException {
        if (null == workitemURI) {
            throw new IllegalArgumentException("workflowObjectURI is null");
        }
        IWorkflowObject wo = (IWorkflowObject) trackerService.getDataService().getInstance(
                workitemURI);
        return getWorkflowActionWrapper(wo);
    }

    /**
     * Uses a temporary unsaved work item of the given type, so the initial action can be found
     * before any item of that type exists.
     */
    @Nullable
    public WorkflowActionWrapper getInitialWorkflowActionForProjectAndType(String projectId,
            @Nullable EnumOptionId wiType) throws RemoteException {
        if (null == wiType) {
            throw new IllegalArgumentException("wiType is null");
        }
        IWorkItem workItem = createTempWi(projectId, wiType.getId());
        return getWorkflowActionWrapper(workItem);
    }

    /**
     * Returns null when the object has no initial action.
     */
    @Nullable
    private static WorkflowActionWrapper getWorkflowActionWrapper(@NotNull IWorkflowObject wo) {
        IWorkflowAction initialAction = wo.getInitialAction();
        return initialAction != null ? new WorkflowActionWrapper(initialAction, null) : null;
    }

    /**
     * Reads the object's history from the data service and returns the revision id of each
     * historical version, in the order of the history list.
     */
    public String[] getRevisions(SubterraURI uri) {
        IDataService dataService = trackerService.getDataService();
        IPObject object = dataService.getInstance(uri);
        IPObjectList history = trackerService.getDataService().getObjectHistory(object);
        String[] revisions = new String[history.size()];
        for (int i = 0; i < revisions.length; i++) {
            revisions[i] = ((IPObject) history.get(i)).getRevision();
        }
        return revisions;
    }

    /**
     * All project categories are resolved together before they are returned.
     */
    public ICategory[] getCategories(String projectId) {
        ITrackerProject project = trackerService.getTrackerProject(projectId);
        IPObjectList categories = project.getCategories();
        categories.resolveAll();
        return (ICategory[]) categories.toArray(new ICategory[categories.size()]);
    }

    public ITimePoint[] getTimepoints(String projectId) {
        ITrackerProject project = trackerService.getTrackerProject(projectId);
        List timepoints = project.getTimePoints();
        return (ITimePoint[]) timepoints.toArray(new ITimePoint[timepoints.size()]);
    }

    /**
     * Collects the location of every document under the project's root document location.
     */
    public ILocation[] getDocumentLocations(String projectId) {
        IProject project = trackerService.getProjectsService().getProject(projectId);
        IDocumentsManager documentManager = trackerService.getDocumentsManager();
        ILocation documentLocation = documentManager.getRootDocumentLocation(project);

        Collection documents = trackerService.getDocumentsManager().getDocuments(documentLocation);
        ILocation[] result = new ILocation[documents.size()];
        int index = 0;
        for (Iterator iter = documents.iterator(); iter.hasNext();) {
            IDocument document = (IDocument) iter.next();
            result[index++] = document.getLocation();
        }
        return result;
    }

    /**
     * Turns a client EnumOptionId into an option of the enumeration enumID, in the parent's
     * context. Every role, type and status argument above passes through here.
     */
    private IEnumOption reverseEnumIDMapping(IPObject parentObject, EnumOptionId enumValue, String enumID) {
        return EnumOptionIDMapping.reverseMapping(enumValue, parentObject.getContextId(), enumID, this.dataService);
    }

    public long getOneDayLength() {
        IPlanningManager planningManager = trackerService.getPlanningManager();
        return planningManager.getOneDayLength();
    }

    /**
     * A null ignoredFields array means that no field is ignored; fieldOrder goes to the diff
     * manager as given. Each IChange is wrapped in order.
     */
    public ChangeWrapper[] generateHistory(SubterraURI workitemURI, String[] ignoredFields, String[] fieldOrder) {
        IWorkItem wi = trackerService.getWorkItem(workitemURI);
        Set<String> ignoredFieldsSet = new HashSet<>();
        if (ignoredFields != null) {
            ignoredFieldsSet = new HashSet<>(Arrays.asList(ignoredFields));
        }
        IChange[] changes = dataService.getDiffManager().generateHistory(wi, ignoredFieldsSet, fieldOrder);
        ChangeWrapper[] result = new ChangeWrapper[changes.length];
        for (int i = 0; i < changes.length; i++) {
            result[i] = new ChangeWrapper(changes[i]);
        }
        return result;
    }

    /**
     * Lists the subfolders of a location among the project's documents; getDocumentSpaces calls
     * this with the empty root location.
     */
    public ILocation[] getModulesSubFolders(String projectId, ILocation location) throws RemoteException {
        List<ILocation> subFolders = trackerService.getModuleManager().getSubFolders(getProjectSafe(projectId),
                location);
        return subFolders.toArray(new ILocation[subFolders.size()]);
    }

    /**
     * Every module in the listing is resolved before the array is built.
     */
    public IModule[] getModules(String projectId, ILocation location) throws RemoteException {
        List<IModule> modules = trackerService.getModuleManager().getModules(getProjectSafe(projectId), location);
        for (IModule module : modules) {
            module.resolve();
        }
        return modules.toArray(new IModule[modules.size()]);
    }

    /**
     * Same listing as getModules, but the field keys are registered before the modules are
     * resolved.
     */
    public IModule[] getModulesWithFields(String projectId, ILocation location, String[] fields)
            throws RemoteException {
        addKeys(fields);
        List<IModule> modules = trackerService.getModuleManager().getModules(getProjectSafe(projectId), location);
        for (IModule module : modules) {
            module.resolve();
        }
        return modules.toArray(new IModule[modules.size()]);
    }

    /**
     * Returns URIs only; the modules are not resolved.
     */
    public String[] getModuleUris(String projectId, ILocation location) throws RemoteException {
        List<IModule> modules = trackerService.getModuleManager().getModules(getProjectSafe(projectId), location);
        String[] ret = new String[modules.size()];
        int i = 0;
        for (IModule module : modules) {
            ret[i++] = module.getUri().toString();
        }
        return ret;
    }

    /**
     * Document query on current data through the shared revision helper, with a null revision.
     */
    public IModule[] queryModules(String query, String sort, String[] fields, int resultsLimit) {
        IPObjectList pobjects = queryPObjectsInRevisionLimited("Module", query, sort, null, fields, resultsLimit);
        return (IModule[]) pobjects.toArray(new IModule[pobjects.size()]);
    }

    public IModule[] queryModulesInBaseline(String query, String sort, String baselineRevision, String[] fields,
            int resultsLimit) {
        IPObjectList pobjects = queryPObjectsInBaselineLimited("Module", query, sort, baselineRevision, fields,
                resultsLimit);
        return (IModule[]) pobjects.toArray(new IModule[pobjects.size()]);
    }

    /**
     * Document SQL query on current data; it shares the SQL helper with work items and wiki pages.
     */
    public IModule[] queryModulesBySQL(String sqlQuery, String[] fields) {
        IPObjectList pobjects = queryPObjectsInBaselineBySQL(sqlQuery, null, fields);
        return (IModule[]) pobjects.toArray(new IModule[pobjects.size()]);
    }

    public IModule[] queryModulesInBaselineBySQL(final String sqlQuery, String baselineRevision, final String[] fields) {
        IPObjectList pobjects = queryPObjectsInBaselineBySQL(sqlQuery, baselineRevision, fields);
        return (IModule[]) pobjects.toArray(new IModule[pobjects.size()]);
    }

    /**
     * URI-only document queries reuse the generic helpers with the Module prototype.
     */
    public String[] queryModuleUris(String query, String sort, int resultsLimit) {
        return queryPObjectUrisLimited("Module", query, sort, resultsLimit);
    }

    public String[] queryModuleUrisInBaseline(String query, String sort, String baselineRevision, int resultsLimit) {
        return queryPObjectUrisInBaselineLimited("Module", query, sort, baselineRevision, resultsLimit);
    }

    public String[] queryModuleUrisBySQL(final String sqlQuery) {
        return queryPObjectUrisInBaselineBySQL(sqlQuery, null);
    }

    public String[] queryModuleUrisInBaselineBySQL(final String sqlQuery, String baselineRevision) {
        return queryPObjectUrisInBaselineBySQL(sqlQuery, baselineRevision);
    }

    /**
     * Accepts only IModule instances and resolves them before returning them. Other types raise
     * WrongURIException, and many document methods below depend on that check.
     */
    public IModule getModuleByUri(SubterraURI uri) throws RemoteException {
        IPObject object = dataService.getInstance(uri);
        if (object instanceof IModule) {
            object.resolve();
            return (IModule) object;
        }
        throw new WrongURIException(IModule.class, object.getClass(), uri);
    }

    public IModule getModuleByUriWithFields(SubterraURI uri, String[] fields) throws RemoteException {
        addKeys(fields);
        return getModuleByUri(uri);
    }

    /**
     * The project is looked up without getProjectSafe. A missing document gives null, and only a
     * found document is resolved.
     */
    public IModule getModuleByLocation(String projectId, ILocation location) {
        ITrackerProject project = trackerService.getTrackerProject(projectId);
        IModule module = trackerService.getModuleManager().getModule(project, location);
        if (module != null) {
            module.resolve();
        }
        return module;
    }

    public IModule getModuleByLocationWithFields(String projectId, ILocation location, String[] fields) {
        addKeys(fields);
        return getModuleByLocation(projectId, location);
    }

    /**
     * Lists work items below one structure node of the document: the root when parentWorkItemURI
     * is null, otherwise that item's node. The parent itself is not included. The keys are
     * registered after the document lookup but before any child is resolved.
     */
    public IWorkItem[] getModuleWorkItems(SubterraURI moduleURI, SubterraURI parentWorkItemURI, final boolean deep,
            String[] fields) throws RemoteException {
        IModule module = getModuleByUri(moduleURI);

        addKeys(fields);

        IModule.IStructureNode node;
        if (parentWorkItemURI == null) {
            node = module.getRootNode();
        } else {
            IWorkItem parentWorkItem = getWorkItemByUri(parentWorkItemURI);
            node = module.getStructureNodeOfWI(parentWorkItem);
        }

        final List<IWorkItem> ret = new ArrayList<>();
        // The visitor returns the deep flag from every visit, and within a visit the children are
        // collected in node order.
        node.accept(new IModule.IStructureNode.IVisitor() {
            public boolean visit(IModule.IStructureNode node) {
                for (IModule.IStructureNode childNode : node.getChildren()) {
                    IWorkItem childWI = childNode.getWorkItem();
                    childWI.resolve();
                    ret.add(childWI);
                }
                return deep;
            }
        });
        return ret.toArray(new IWorkItem[ret.size()]);
    }

    /**
     * Same traversal as getModuleWorkItems, but it collects URIs and neither resolves the work
     * items nor registers keys.
     */
    public String[] getModuleWorkItemUris(SubterraURI moduleURI, SubterraURI parentWorkItemURI, final boolean deep)
            throws RemoteException {
        IModule module = getModuleByUri(moduleURI);

        IModule.IStructureNode node;
        if (parentWorkItemURI == null) {
            node = module.getRootNode();
        } else {
            IWorkItem parentWorkItem = getWorkItemByUri(parentWorkItemURI);
            node = module.getStructureNodeOfWI(parentWorkItem);
        }

        final List<String> ret = new ArrayList<>();
        node.accept(new IModule.IStructureNode.IVisitor() {
            public boolean visit(IModule.IStructureNode node) {
                for (IModule.IStructureNode childNode : node.getChildren()) {
                    IWorkItem childWI = childNode.getWorkItem();
                    ret.add(childWI.getUri().toString());
                }
                return deep;
            }
        });
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * The module is set on the item before createWorkItem runs, which saves the item and lets the
     * module adopt it. When a parent is given, the new node is then added under the parent's node,
     * and the module is saved again.
     */
    public String createWorkItemInModule(SubterraURI moduleURI, SubterraURI parentWorkItemURI, IWorkItem workItem)
            throws RemoteException {
        IModule module = getModuleByUri(moduleURI);

        workItem.setValue("module", module);
        String ret = createWorkItem(workItem);

        if (parentWorkItemURI != null) {
            IWorkItem parentWorkItem = getWorkItemByUri(parentWorkItemURI);
            module.update(); // workItem is added to root node only after
            // update so subsequent getStructureXxx calls work
            IModule.IStructureNode parentNode = module.getStructureNodeOfWI(parentWorkItem);
            // Both nodes are looked up only after that update.
            IModule.IStructureNode newNode = module.getStructureNodeOfWI(workItem);
            // No position is given, so addChild is called without an index.
            parentNode.addChild(newNode);
            module.save();
        }

        return ret;
    }

    /**
     * parentToChild comes from the caller here; createDocument fixes it to false and also requires
     * a link role.
     */
    public String createModule(@NotNull String projectId, @Nullable ILocation location, @NotNull String moduleName,
            @Nullable EnumOptionId[] allowedWITypes, @NotNull EnumOptionId structureLinkRole, boolean parentToChild,
            @Nullable String homePageContent)
            throws RemoteException {
        IModule module = createModuleInternal(projectId, location, moduleName, allowedWITypes, structureLinkRole,
                parentToChild, homePageContent);
        module.save();
        return module.getUri().toString();
    }

    @NotNull
    public String createDocument(@NotNull String projectId, @Nullable ILocation location, @NotNull String documentName,
            @Nullable String documentTitle, @Nullable EnumOptionId[] allowedWITypes,
            @NotNull EnumOptionId structureLinkRole, @Nullable String homePageContent) throws RemoteException {
        // A null link role is refused before any module is created.
        checkStructureLinkRole(structureLinkRole);
        IModule module = createModuleInternal(projectId, location, documentName, allowedWITypes, structureLinkRole,
                false, homePageContent);
        // The title is set before the single save.
        module.setTitle(documentTitle);
        module.save();
        return module.getUri().toString();
    }

    private void checkStructureLinkRole(@Nullable EnumOptionId structureLinkRole) throws WebserviceException {
        if (structureLinkRole == null) {
            throw new WebserviceException("Parameter 'structureLinkRole' cannot be null");
        }
    }

    /**
     * Creates the module but does not save it. Allowed type ids are mapped one by one through the
     * work-item-type enumeration in the project's context, and a null array stays a null list. The
     * structure link role goes through wi-link-role. Home page content, when present, is stored as
     * HTML text through the internal module interface.
     */
    @NotNull
    private IModule createModuleInternal(@NotNull String projectId, @Nullable ILocation location,
            @NotNull String moduleName, @Nullable EnumOptionId[] allowedWITypes,
            @Nullable EnumOptionId structureLinkRole, boolean parentToChild, @Nullable String homePageContent)
            throws WebserviceException {
        IProject project = getProjectSafe(projectId);

        List<ITypeOpt> allowedWITypes_list = null;
        if (allowedWITypes != null) {
            allowedWITypes_list = new ArrayList<>(allowedWITypes.length);
            for (EnumOptionId allowedWIType : allowedWITypes) {
                allowedWITypes_list.add((ITypeOpt) reverseEnumIDMapping(project, allowedWIType, "work-item-type"));
            }
        }

        ILinkRoleOpt structureLinkRole_opt = (ILinkRoleOpt) reverseEnumIDMapping(project, structureLinkRole,
                "wi-link-role");

        IModule module = trackerService.getModuleManager().createModule(project, location, moduleName,
                allowedWITypes_list, structureLinkRole_opt, parentToChild);
        if (homePageContent != null) {
            ((IInternalModule) module).setHomePageContent(Text.html(homePageContent));
        }

        return module;
    }

    /**
     * Saves the module built by reuseDocumentImpl and returns its URI; no title is set.
     */
    @NotNull
    public String reuseModule(SubterraURI sourceURI, String targetProjectId, ILocation targetLocation,
            String targetName, EnumOptionId linkRole, String[] fields, String[] exceptFields, String[] derivedFields)
            throws RemoteException {
        IModule module = reuseDocumentImpl(sourceURI, targetProjectId, targetLocation, targetName, linkRole,
                derivedFields);
        module.save();
        return module.getUri().toString();
    }

    /**
     * Sets the title on the copy and, if asked, also updates the title heading inside the
     * document, all before one save.
     */
    @NotNull
    public String reuseDocument(@NotNull SubterraURI sourceURI, @NotNull String targetProjectId,
            @Nullable ILocation targetLocation, @NotNull String targetName, @Nullable String targetTitle,
            boolean updateTitleInDocument,
            @Nullable EnumOptionId linkRole, @Nullable String[] derivedFields) throws RemoteException {
        IModule module = reuseDocumentImpl(sourceURI, targetProjectId, targetLocation, targetName, linkRole,
                derivedFields);
        module.setTitle(targetTitle);
        if (updateTitleInDocument) {
            module.updateTitleHeading(targetTitle);
        }
        module.save();
        return module.getUri().toString();
    }

    /**
     * Picks one of two copy modes. When derivedFields is given, a derived module is created from
     * that field set; when it is null, the source is duplicated. The link role, if any, is mapped
     * in the target project's context, and CollectionsUtil.WRITABLE_EMPTY_SET fills the remaining
     * collection arguments. The result is not saved here.
     */
    @NotNull
    private IModule reuseDocumentImpl(@NotNull SubterraURI sourceURI, @NotNull String targetProjectId,
            @Nullable ILocation targetLocation, @NotNull String targetName, @Nullable EnumOptionId linkRole,
            @Nullable String[] derivedFields)
            throws RemoteException, WebserviceException {
        IModule source = getModuleByUri(sourceURI);
        IProject targetProject = getProjectSafe(targetProjectId);

        ILinkRoleOpt linkRole_opt = null;
        if (linkRole != null) {
            linkRole_opt = (ILinkRoleOpt) reverseEnumIDMapping(targetProject, linkRole,
                    "wi-link-role");
        }

        IModule module;
        if (derivedFields != null) {
            Set<String> derivedFields_set = new HashSet<>(Arrays.asList(derivedFields));
            module = trackerService.getModuleManager().createDerivedModule(source, targetProject, targetLocation,
                    targetName, derivedFields_set, linkRole_opt, CollectionsUtil.WRITABLE_EMPTY_SET,
                    CollectionsUtil.WRITABLE_EMPTY_SET);
        } else {
            module = trackerService.getModuleManager().duplicate(source, targetProject, targetLocation, targetName,
                    linkRole_opt, CollectionsUtil.WRITABLE_EMPTY_SET, CollectionsUtil.WRITABLE_EMPTY_SET,
                    CollectionsUtil.WRITABLE_EMPTY_SET,
                    CollectionsUtil.WRITABLE_EMPTY_SET);
        }
        return module;
    }

    /**
     * Returns the URI of the work item that updateTitleHeading reports, or null when it reports
     * none. The document is saved in both cases.
     */
    @Nullable
    public String updateTitleHeadingInDocument(@NotNull SubterraURI documentURI, @Nullable String title)
            throws RemoteException {
        IModule source = getModuleByUri(documentURI);
        IWorkItem updatedTitle = source.updateTitleHeading(title);
        source.save();
        if (updatedTitle != null) {
            return updatedTitle.getUri().toString();
        } else {
            return null;
        }
    }

    /**
     * Same as updateDerivedDocument with autoSuspect false.
     */
    public void updateDerivedModule(SubterraURI moduleURI, String revision) throws RemoteException {
        updateDerivedDocument(moduleURI, revision, false);
    }

    public void updateDerivedDocument(SubterraURI documentURI, String revision, boolean autoSuspect)
            throws RemoteException {
        IModule module = getModuleByUri(documentURI);

        trackerService.getModuleManager().updateDerivedModule(module, revision, CollectionsUtil.WRITABLE_EMPTY_SET,
                CollectionsUtil.WRITABLE_EMPTY_SET, autoSuspect);
        module.save();
    }

    /**
     * Unsaved modules are rejected with RemoteException; otherwise the module is saved.
     */
    public void updateModule(IModule module) throws RemoteException {
        if (!module.isPersisted())
            throw new RemoteException("Can't update nonexisting module");
        module.save();
    }

    /**
     * A URI that is not a document raises WrongURIException; otherwise the module deletes itself.
     */
    public void deleteModule(SubterraURI moduleURI) throws RemoteException {
        IModule module = getModuleByUri(moduleURI);
        module.delete();
    }

    public void moveWorkItemToModule(SubterraURI workItemURI, SubterraURI moduleURI, SubterraURI parentWorkItemURI,
            Integer position) throws RemoteException {
        moveWorkItemToDocument(workItemURI, moduleURI, parentWorkItemURI, position, false);
    }

    /**
     * Moves the item into the document so it gets a structure node, then places that node under
     * the parent or the root. In new-style documents, unless retainDocumentFlow is set,
     * non-heading items are placed by addChildRetainParent. Old-style documents, retained flow and
     * heading items use addChild at the position, or append when the position is null or negative.
     */
    public void moveWorkItemToDocument(SubterraURI workItemURI, SubterraURI documentURI, SubterraURI parentWorkItemURI,
            Integer position, boolean retainDocumentFlow)
            throws RemoteException {
        IWorkItem workItem = this.trackerService.getWorkItem(workItemURI);
        IWorkItem parentWorkItem = null;
        if (parentWorkItemURI != null) {
            parentWorkItem = this.trackerService.getWorkItem(parentWorkItemURI);
        }

        IModule module = getModuleByUri(documentURI);
        module.moveIn(Collections.singleton(workItem));

        // The node is looked up after moveIn, so the item already belongs to this document when
        // its node is requested.
        IModule.IStructureNode currentWorkItemNode = module.getStructureNodeOfWI(workItem);
        IModule.IStructureNode parentNode = null;
        if (parentWorkItem != null) {
            parentNode = module.getStructureNodeOfWI(parentWorkItem);
            // A parent outside this document has no node and raises a WebserviceException. moveIn
            // has run by then, and the module is not saved.
            if (parentNode == null) {
                throw new WebserviceException("Specified parent work item is not in specified module.");
            }
        } else {
            parentNode = module.getRootNode();
        }

        if (!module.isOldStyleModule() && !retainDocumentFlow &&
                !isHeadingNode(module.getHeadingWorkItemType(), currentWorkItemNode)) {
            addChildRetainParent(currentWorkItemNode, module, parentNode, position);
        } else {
            // A negative position is handled like null, and the node is appended.
            if (position != null && position >= 0) {
                parentNode.addChild(currentWorkItemNode, position);
            } else {
                parentNode.addChild(currentWorkItemNode);
            }
        }

        module.save();
    }

    /**
     * Places the node after the nearest earlier sibling that is not a heading, instead of at a raw
     * index. The scan starts from position, or from the child count when position is null or
     * negative. Example: with no position and children [A, H1, H2], where H1 and H2 are headings,
     * the scan checks H2, then H1, then A, and calls moveNodeAfter on A. If A were a heading too,
     * the node would become the first child.
     */
    private static void addChildRetainParent(IModule.IStructureNode currentWorkItemNode, IModule module,
            IModule.IStructureNode parentNode, Integer position) {
        List<IModule.IStructureNode> parentChildren = parentNode.getChildren();
        int index;
        if (position != null && position >= 0) {
            index = position;
            // Ensure no off by one error when workitem is moved in document numbering.
            int currentWorkItemNodeIndex = parentChildren.indexOf(currentWorkItemNode);
            // Here the node's own slot is at or before the target, so the index moves one further.
            // position is not clamped, so a value larger than the child count makes get(index - 1)
            // go out of range.
            if (currentWorkItemNodeIndex > -1 && currentWorkItemNodeIndex <= index) {
                index++;
            }
        } else {
            index = parentChildren.size();
        }
        boolean moved = false;
        ITypeOpt headingType = module.getHeadingWorkItemType();
        // Walks left from index - 1 and stops at the first child that is not a heading; headings
        // are skipped.
        for (; index > 0; index--) {
            IModule.IStructureNode previousNode = parentChildren.get(index - 1);
            if (!isHeadingNode(headingType, previousNode)) {
                previousNode.moveNodeAfter(currentWorkItemNode);
                moved = true;
                break;
            }
        }
        // When index is 0, or every earlier child is a heading, the node becomes the parent's
        // first child.
        if (!moved) {
            parentNode.moveNodeAsFirstChild(currentWorkItemNode);
        }
    }

    /**
     * A null node, or a node without a work item, counts as not a heading. headingType must be
     * non-null, because equals is called on it.
     */
    private static boolean isHeadingNode(ITypeOpt headingType, IModule.IStructureNode node) {
        if (node == null) {
            return false;
        }
        IWorkItem workItem = node.getWorkItem();
        if (workItem == null) {
            return false;
        }
        return headingType.equals(workItem.getType());
    }

    /**
     * Wraps the project's default language definition; getLanguageDefinitionWrapper returns null
     * when there is none.
     */
    public LanguageDefinitionWrapper getDefaultLanguageDefinition(String projectId) throws RemoteException {
        return getLanguageDefinitionWrapper(getProjectSafe(projectId).getLanguageDefinitionsProvider()
                .getDefaultLanguageDefinition());
    }

    private LanguageDefinitionWrapper getLanguageDefinitionWrapper(ILanguageDefinition languageDefinition) {
        return languageDefinition != null ? new LanguageDefinitionWrapper(languageDefinition) : null;
    }

    /**
     * Wraps every definition in the provider's iteration order.
     */
    public LanguageDefinitionWrapper[] getLanguageDefinitions(String projectId) throws RemoteException {
        Collection<ILanguageDefinition> definitions = getProjectSafe(projectId).getLanguageDefinitionsProvider()
                .getLanguageDefinitions();
        LanguageDefinitionWrapper[] wrappers = new LanguageDefinitionWrapper[definitions.size()];
        int i = 0;
        for (ILanguageDefinition definition : definitions) {
            wrappers[i++] = getLanguageDefinitionWrapper(definition);
        }
        return wrappers;
    }

    public LanguageDefinitionWrapper getLanguageDefinition(String projectId, String language) throws RemoteException {
        return getLanguageDefinitionWrapper(getProjectSafe(projectId).getLanguageDefinitionsProvider()
                .getLanguageDefinition(language));
    }

    /**
     * Wraps a type id as an option of the project's WorkItem type enumeration, with no owning
     * object. It is used to ask a language definition for that type's localized field names.
     */
    private ITypeOpt createWorkItemType(IProject project, String type) {
        IEnumeration factory = dataService.getEnumerationForKey("WorkItem", "type", project.getContextId());
        ITypeOpt defectType = (ITypeOpt) factory.wrapOption(type, null);
        return defectType;
    }

    /**
     * Returns null when the project has no definition for the language; otherwise it returns the
     * title field name for that work item type.
     */
    public String getLocalizedWorkItemTitleField(String projectId, String language, EnumOptionId type)
            throws RemoteException {
        ITrackerProject project = getProjectSafe(projectId);
        ILanguageDefinition languageDefinition = project.getLanguageDefinitionsProvider()
                .getLanguageDefinition(language);
        return languageDefinition != null ? languageDefinition.getWorkItemTitleField(createWorkItemType(project,
                type.getId())) : null;
    }

    public String getLocalizedWorkItemTitle(SubterraURI uri, String language) throws RemoteException {
        return getWorkItemByUri(uri).getLocalizedTitle(language);
    }

    public String getLocalizedWorkItemDescriptionField(String projectId, String language, EnumOptionId type)
            throws RemoteException {
        ITrackerProject project = getProjectSafe(projectId);
        ILanguageDefinition languageDefinition = project.getLanguageDefinitionsProvider()
                .getLanguageDefinition(language);
        return languageDefinition != null ? languageDefinition.getWorkItemDescriptionField(createWorkItemType(
                project, type.getId())) : null;
    }

    public Text getLocalizedWorkItemDescription(SubterraURI uri, String language) throws RemoteException {
        return getWorkItemByUri(uri).getLocalizedDescription(language);
    }

    /**
     * The localized title is written on the resolved item and saved right away.
     */
    public void setLocalizedWorkItemTitle(SubterraURI uri, String language, String title) throws RemoteException {
        IWorkItem workItem = getWorkItemByUri(uri);
        workItem.setLocalizedTitle(language, title);
        workItem.save();
    }

    public void setLocalizedWorkItemDescription(SubterraURI uri, String language, Text description)
            throws RemoteException {
        IWorkItem workItem = getWorkItemByUri(uri);
        workItem.setLocalizedDescription(language, description);
        workItem.save();
    }

    /**
     * Accepts only IWikiPage instances and resolves them before returning them; other types raise
     * WrongURIException.
     */
    public IWikiPage getWikiPageByUri(SubterraURI uri) throws RemoteException {
        IPObject object = dataService.getInstance(uri);
        if (object instanceof IWikiPage) {
            object.resolve();
            return (IWikiPage) object;
        }
        throw new WrongURIException(IWikiPage.class, object.getClass(), uri);
    }

    public IWikiPage getWikiPageByUriWithFields(SubterraURI uri, String[] fields) throws RemoteException {
        addKeys(fields);
        return getWikiPageByUri(uri);
    }

    /**
     * Document spaces are the last path components of the top-level document folders, in listing
     * order.
     */
    public String[] getDocumentSpaces(String projectId) throws RemoteException {
        ILocation[] folders = getModulesSubFolders(projectId, Location.getLocation(""));
        String[] ret = new String[folders.length];
        int i = 0;
        for (ILocation folder : folders) {
            ret[i++] = folder.getLastComponent();
        }
        return ret;
    }

    /**
     * A null projectId selects the global default context; otherwise the project's context is
     * used. Spaces are the direct sub-locations of that context's _wiki folder, not searched
     * recursively. A null listing gives an empty array, and the names are sorted so the output
     * order does not depend on the repository.
     */
    public String[] getWikiSpaces(String projectId) throws RemoteException {
        IContextId contextId;
        if (projectId == null) {
            contextId = ContextId.getGlobalContextId("default");
        } else {
            contextId = getProjectSafe(projectId).getContextId();
        }
        IContext context = contextService.getContextforId(contextId);
        ILocation loc = context.getLocation().append("_wiki");
        List<ILocation> folders = repositoryService.getReadOnlyConnection(loc).getSubLocations(loc, false);
        if (folders == null) {
            return new String[0];
        }
        String[] ret = new String[folders.size()];
        int i = 0;
        for (ILocation folder : folders) {
            ret[i++] = folder.getLastComponent();
        }
        Arrays.sort(ret);
        return ret;
    }

    /**
     * Returns all fields: allFields is true, so no key list is registered.
     */
    public IWikiPage[] getWikiPages(String projectId, String spaceId) {
        return queryWikiPages(getWikiPageQuery(projectId, spaceId), "pageName", true, null, -1);
    }

    public IWikiPage[] getWikiPagesWithFields(String projectId, String spaceId, String[] fields) {
        return queryWikiPages(getWikiPageQuery(projectId, spaceId), "pageName", fields, -1);
    }

    /**
     * Builds the query for the pages of one space. Example: project P and space S give
     * space.id:"S" AND project.id:"P". With a null project the page must have no project, which
     * gives space.id:"S" AND NOT HAS_VALUE:project.id. The ids go inside the quotes exactly as
     * given.
     */
    private String getWikiPageQuery(String projectId, String spaceId) {
        StringBuffer buf = new StringBuffer();
        buf.append("space.id:\"");
        buf.append(spaceId);
        buf.append('"');
        if (projectId == null) {
            buf.append(" AND NOT HAS_VALUE:project.id");
        } else {
            buf.append(" AND project.id:\"");
            buf.append(projectId);
            buf.append('"');
        }
        return buf.toString();
    }

    public String[] getWikiPageUris(String projectId, String spaceId) {
        return queryWikiPageUris(getWikiPageQuery(projectId, spaceId), "pageName", -1);
    }

    /**
     * Private form with the allFields switch; the public form below always passes false, so its
     * fields are registered.
     */
    private IWikiPage[] queryWikiPages(String query, String sort, boolean allFields, String[] fields, int resultsLimit) {
        IPObjectList pobjects = queryPObjectsInRevisionLimited("WikiPage", query, sort, null, allFields, fields,
                resultsLimit);
        return (IWikiPage[]) pobjects.toArray(new IWikiPage[pobjects.size()]);
    }

    public IWikiPage[] queryWikiPages(String query, String sort, String[] fields, int resultsLimit) {
        return queryWikiPages(query, sort, false, fields, resultsLimit);
    }

    /**
     * Wiki pages in a baseline use the same baseline helper as work items and documents.
     */
    public IWikiPage[] queryWikiPagesInBaseline(String query, String sort, String baselineRevision, String[] fields,
            int resultsLimit) {
        IPObjectList pobjects = queryPObjectsInBaselineLimited("WikiPage", query, sort, baselineRevision, fields,
                resultsLimit);
        return (IWikiPage[]) pobjects.toArray(new IWikiPage[pobjects.size()]);
    }

    public IWikiPage[] queryWikiPagesBySQL(String sqlQuery, String[] fields) {
        IPObjectList pobjects = queryPObjectsInBaselineBySQL(sqlQuery, null, fields);
        return (IWikiPage[]) pobjects.toArray(new IWikiPage[pobjects.size()]);
    }

    public IWikiPage[] queryWikiPagesInBaselineBySQL(final String sqlQuery, String baselineRevision,
            final String[] fields) {
        IPObjectList pobjects = queryPObjectsInBaselineBySQL(sqlQuery, baselineRevision, fields);
        return (IWikiPage[]) pobjects.toArray(new IWikiPage[pobjects.size()]);
    }

    public String[] queryWikiPageUris(String query, String sort, int resultsLimit) {
        return queryPObjectUrisLimited("WikiPage", query, sort, resultsLimit);
    }

    public String[] queryWikiPageUrisInBaseline(String query, String sort, String baselineRevision, int resultsLimit) {
        return queryPObjectUrisInBaselineLimited("WikiPage", query, sort, baselineRevision, resultsLimit);
    }

    public String[] queryWikiPageUrisBySQL(final String sqlQuery) {
        return queryPObjectUrisInBaselineBySQL(sqlQuery, null);
    }

    public String[] queryWikiPageUrisInBaselineBySQL(final String sqlQuery, String baselineRevision) {
        return queryPObjectUrisInBaselineBySQL(sqlQuery, baselineRevision);
    }

    /**
     * Wraps the object at the URI as an option of an object-backed enumeration, found by enum id
     * in the object's context.
     */
    public IEnumOption getEnumOptionFromObjectUriForId(SubterraURI uri, String enumId) {
        IPObject object = dataService.getInstance(uri);
        IEnumType enumType = TypeFactory.getInstance().getEnumType(enumId);
        IObjectEnumeration enumeration = dataService.getObjectEnumerationForEnumId(enumType, object.getContextId());
        return enumeration.wrapObject(object);
    }

    /**
     * Same as above, but the object enumeration is found through prototypeName and key.
     */
    public IEnumOption getEnumOptionFromObjectUriForKey(SubterraURI uri, String prototypeName, String key) {
        IPObject object = dataService.getInstance(uri);
        IObjectEnumeration enumeration = dataService.getObjectEnumerationForKey(prototypeName, key,
                object.getContextId());
        return enumeration.wrapObject(object);
    }

    /**
     * query and count are passed to the activity stream service, and each result is wrapped in
     * order.
     */
    public ActivityWrapper[] listProjectActivities(String projectId, String query, int count) {
        List<Activity> activities = activityStreamService.listProjectActivities(projectId, query, count);
        return wrapActivities(activities);
    }

    /**
     * Only project groups are supported; any other object type returns null instead of an array.
     */
    public ActivityWrapper[] listGroupActivities(SubterraURI uri, String query, int count) {
        IPObject object = dataService.getInstance(uri);

        if (object instanceof IProjectGroup) {
            IProjectGroup group = (IProjectGroup) object;
            List<Activity> activities = activityStreamService.listActivities(group.getContextId(), query, count);
            return wrapActivities(activities);
        }

        return null;
    }

    /**
     * Passes a null context id to listActivities.
     */
    public ActivityWrapper[] listAllActivities(String query, int count) {
        List<Activity> activities = activityStreamService.listActivities(null, query, count);
        return wrapActivities(activities);
    }

    private ActivityWrapper[] wrapActivities(List<Activity> activities) {
        ActivityWrapper[] wrappedActivities = new ActivityWrapper[activities.size()];
        int i = 0;
        for (Activity activity : activities) {
            wrappedActivities[i++] = new ActivityWrapper(activity);
        }
        return wrappedActivities;
    }

    public String[] listProjectActivitiesGlobalIds(String projectId, String query, int count) {
        ActivityWrapper[] activities = listProjectActivities(projectId, query, count);
        return convertActiviesIntoFieldOfGlobalIds(activities);
    }

    public String[] listGroupActivitiesGlobalIds(SubterraURI uri, String query, int count) {
        ActivityWrapper[] activities = listGroupActivities(uri, query, count);
        return convertActiviesIntoFieldOfGlobalIds(activities);
    }

    public String[] listAllActivitiesGlobalIds(String query, int count) {
        ActivityWrapper[] activities = listAllActivities(query, count);
        convertActiviesIntoFieldOfGlobalIds(activities);
        return convertActiviesIntoFieldOfGlobalIds(activities);
    }

    /**
     * Collects each wrapper's global id and keeps the positions.
     */
    private String[] convertActiviesIntoFieldOfGlobalIds(ActivityWrapper[] activities) {
        int i = 0;
        String[] result = new String[activities.length];
        for (ActivityWrapper activity : activities) {
            result[i++] = activity.getGlobalId();
        }
        return result;
    }

    /**
     * Wraps whatever the service returns for the global id.
     */
    public ActivityWrapper getActivityByGlobalId(String activityGlobalId) {
        Activity activity = activityStreamService.getActivity(activityGlobalId);
        return new ActivityWrapper(activity);
    }

    /**
     * Wraps each activity source in the service's list order.
     */
    public ActivitySourceWrapper[] listActivitySources() {
        List<IActivitySource> activitySources = activityStreamService.getActivitySources();
        ActivitySourceWrapper[] wrappedActivitySources = new ActivitySourceWrapper[activitySources.size()];
        int i = 0;
        for (IActivitySource activitySource : activitySources) {
            wrappedActivitySources[i++] = new ActivitySourceWrapper(activitySource);
        }
        return wrappedActivitySources;

    }

    public boolean canCurrentUserAddCommentToActivity(String activityGlobalId) {
        return activityStreamService.canCurrentUserAddComment(activityGlobalId);
    }

    public boolean canCommentActivity(String activityGlobalId) {
        return activityStreamService.canComment(activityGlobalId);
    }

    public void addCommentToActivity(String activityGlobalId, Text commentText) {
        activityStreamService.addComment(activityGlobalId, commentText);
    }

    /**
     * projectId may be null, as annotated; the folder manager receives it unchanged.
     */
    @NotNull
    public FolderWrapper[] getFolders(@Nullable String projectId) {
        List<IFolder> folders = this.trackerService.getFolderManager().getFolders(projectId);
        return wrapFolders(folders);
    }

    @NotNull
    private FolderWrapper[] wrapFolders(@NotNull List<IFolder> folders) {
        FolderWrapper[] wrappedFolders = new FolderWrapper[folders.size()];
        int i = 0;
        for (IFolder activitySource : folders) {
            wrappedFolders[i++] = new FolderWrapper(activitySource);
        }
        return wrappedFolders;
    }

    @NotNull
    public FolderWrapper getFolder(@Nullable String projectId, @NotNull String folderName) {
        return new FolderWrapper(this.trackerService.getFolderManager().getFolder(projectId, folderName));
    }

    /**
     * Returns the folder of a folder item, or null for objects that are not folder items.
     */
    @Nullable
    public FolderWrapper getFolderForURI(@NotNull SubterraURI objectURI) {
        IPObject pObject = this.dataService.getInstance(objectURI);
        if (pObject instanceof IFolderItem) {
            return new FolderWrapper(((IFolderItem) pObject).getFolder());
        }

        return null;
    }

    /**
     * Links are read from the RtServer using the work item's project id and id, and each is
     * wrapped in order.
     */
    @NotNull
    public RtLinkDataWrapper[] getLinkedResources(@NotNull SubterraURI workitemURI) {
        RtServer rtServer = RtServerAccessor.get();
        IWorkItem wi = this.trackerService.getWorkItem(workitemURI);
        List<RtLinkData> links = rtServer.getWorkItemLinks(wi.getProjectId(), wi.getId());
        return wrapLinkedResources(links);
    }

    @NotNull
    private RtLinkDataWrapper[] wrapLinkedResources(@NotNull List<RtLinkData> linkedResources) {
        RtLinkDataWrapper[] wrappedResources = new RtLinkDataWrapper[linkedResources.size()];
        int i = 0;
        for (RtLinkData resource : linkedResources) {
            wrappedResources[i++] = new RtLinkDataWrapper(resource);
        }
        return wrappedResources;
    }

    /**
     * Checks that the URI is a document before delegating to addComment with no title, since
     * addComment would also accept other parents.
     */
    @Deprecated
    public SubterraURI createDocumentComment(SubterraURI documentURI, Text text) throws RemoteException {
        IPObject instance = dataService.getInstance(documentURI);
        if (!(instance instanceof IModule)) {
            throw new WrongURIException(new Class[] { IModule.class }, instance.getClass(), documentURI);
        }
        return addComment(documentURI, null, text);
    }

    /**
     * Only document comments are accepted as parents of the reply; addComment does the rest.
     */
    @Deprecated
    public SubterraURI createDocumentCommentReply(SubterraURI parentURI, Text text) throws RemoteException {
        IPObject instance = dataService.getInstance(parentURI);
        if (!(instance instanceof IModuleComment)) {
            throw new WrongURIException(new Class[] { IModuleComment.class }, instance.getClass(), parentURI);
        }
        return addComment(parentURI, null, text);
    }

    /**
     * Creates a document comment that refers to a work item; only the comment is saved.
     */
    public SubterraURI createDocumentCommentReferringWI(SubterraURI documentURI, SubterraURI workItemURI, Text text)
            throws RemoteException {
        IModule module = getModuleByUri(documentURI);
        IWorkItem workItem = this.trackerService.getWorkItem(workItemURI);
        IModuleComment comment = module.createComment(text);
        comment.setReferredWorkItem(workItem);
        comment.save();
        return comment.getUri();
    }

    /**
     * The baseline belongs to the tracker user matching the current security user. Without a
     * revision, the latest revision of the repository root is used, found through a read-only
     * connection on the project's location. The baseline is saved and returned.
     */
    public IBaseline createBaseline(String projectId, String name, String description, String revision)
            throws RemoteException {
        ITrackerProject project = getProjectSafe(projectId);
        String currentUser = dataService.getSecurityService().getCurrentUser();
        ITrackerUser trackerUser = this.trackerService.getTrackerUser(currentUser);
        if (revision == null) {
            ILocation projectLocation = project.getLocation();
            IRepositoryReadOnlyConnection readOnlyConnection = this.repositoryService
                    .getReadOnlyConnection(projectLocation);
            revision = readOnlyConnection.getLastRevision(readOnlyConnection.getRepositoryInfo().getRootLocation());
        }
        IBaselinesManager baselinesManager = project.getBaselinesManager();
        IBaseline baseline = baselinesManager.createBaseline(name, description, revision, trackerUser);
        baseline.save();
        return baseline;
    }

    /**
     * Deletion goes through the baselines manager of the baseline's own project; URIs that are not
     * baselines raise WrongURIException.
     */
    public void deleteBaseline(SubterraURI baselineURI) throws RemoteException {
        IPObject baselinePObject = this.dataService.getInstance(baselineURI);
        if (baselinePObject instanceof IBaseline) {
            IBaseline baseline = (IBaseline) baselinePObject;
            ITrackerProject project = getProjectSafe(baseline.getProjectId());
            IBaselinesManager baselinesManager = project.getBaselinesManager();
            baselinesManager.deleteBaseline(baseline);
        } else {
            throw new WrongURIException(IBaseline.class, baselinePObject.getClass(), baselineURI);
        }
    }

    /**
     * Baselines that were never saved are refused; otherwise the baseline is saved.
     */
    public void updateBaseline(IBaseline baseline) throws RemoteException {
        if (!baseline.isPersisted()) {
            throw new RemoteException("Can't update non-existing baseline.");
        }
        baseline.save();
    }

    public boolean isHistoryAvailable() {
        return this.trackerService.getTrackerProject("anything").getBaselinesManager().isHistoryAvailable();
    }

    /**
     * Dispatches on the parent's type in a fixed order: document, work item, test run, then any
     * comment, so an object matching several types takes the first branch. Documents and replies
     * cannot have a title and raise RemoteException if one is given. Any other type raises
     * WrongURIException.
     */
    @NotNull
    public SubterraURI addComment(@NotNull SubterraURI parentObjectUri, @Nullable String title, @Nullable Text content) throws RemoteException {
        // Missing content is treated as empty plain text.
        Text processedContent = content == null ? Text.plain("") : content;
        IPObject instance = this.dataService.getInstance(parentObjectUri);
        if (instance instanceof IModule) {
            if (title != null) {
                throw new RemoteException("Can't create a document comment with a title.");
            }
            return createDocumentCommentInternal((IModule) instance, processedContent);
        }
        if (instance instanceof IWorkItem) {
            return createWorkItemComment((IWorkItem) instance, title, processedContent);
        }
        if (instance instanceof ITestRun) {
            return createTestRunComment((ITestRun) instance, title, processedContent);
        }
        if (instance instanceof ICommentBase) {
            if (title != null) {
                throw new RemoteException("Can't create a comment reply with a title.");
            }
            return addCommentReply((ICommentBase) instance, processedContent);
        }
        throw new WrongURIException(new Class[] { IModule.class, IWorkItem.class, ICommentBase.class, ITestRun.class }, instance.getClass(),
                parentObjectUri);
    }

    /**
     * The reply is saved on its own; the parent comment is not saved.
     */
    @NotNull
    private SubterraURI addCommentReply(@NotNull ICommentBase parent, @NotNull Text text) {
        ICommentBase comment = parent.createChildComment(text);
        comment.save();
        return comment.getUri();
    }

    /**
     * The visibility list is null. Both the comment and the work item are saved, in that order.
     */
    @NotNull
    private SubterraURI createWorkItemComment(@NotNull IWorkItem workItem, @Nullable String title, @NotNull Text content) {
        IComment comment;
        comment = workItem.createComment(content, title, null);
        comment.save();
        workItem.save();
        return comment.getUri();
    }

    /**
     * Test run comments are created through the run's comments manager, and the comment is saved
     * before the run.
     */
    @NotNull
    private SubterraURI createTestRunComment(@NotNull ITestRun testRun, @Nullable String title, @NotNull Text content) {
        ITestRunComment comment;
        comment = testRun.getCommentsManager().createComment(content, title);
        comment.save();
        testRun.save();
        return comment.getUri();
    }

    /**
     * Only the new comment is saved; the module is not.
     */
    @NotNull
    private SubterraURI createDocumentCommentInternal(@NotNull IModule module, @NotNull Text text) {
        IModuleComment comment = module.createComment(text);
        comment.save();
        return comment.getUri();
    }
}
