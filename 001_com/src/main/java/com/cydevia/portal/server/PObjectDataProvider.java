/*
 * Server-side bridge between stored persistent objects and the client-facing UI objects. Objects
 * are turned into UI form by an adapted object transformer, and client edits flow back through the
 * same transformer before saving. Work items get more handling on the way: creation inside
 * document scopes, outline numbers and PDI post-processing when loaded, and removal from their
 * module on delete. The callback-style entry points wrap the plain methods in transactions. Field
 * diffs are also turned into UI values, with special pairing of comments whose resolved state
 * changed.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.server.RpcDetailsImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.FolderUtils;
import com.cydevia.alm.tracker.internal.WorkItemDuplicateContext;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.TrackerTreeTableDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.server.model.PObjectDataServiceImpl;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.PObjectReuseContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.net.URISyntaxException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PObjectDataProvider {
    private static final Logger logger = Logger.getLogger(PObjectDataProvider.class);

    /**
     * Each service is looked up once, when the class is initialised, so the platform must be
     * running before this class is first used.
     */
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    private static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);

    /**
     * The callback runs inside the same transaction as the load, with no excluded fields, labels
     * added and PDI processing on.
     */
    public static void loadInstance(final String uri, final List fieldIds, final boolean readOnly, final String uiRole, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(loadInstance(uri, fieldIds, null, null, readOnly, true, uiRole));
            }
        });
    }

    public static IJSUIObject loadInstance(String uri, List fieldIds, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole) {
        return loadInstance(uri, fieldIds, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole, true);
    }
	
    /**
     * A URI ending in '%' plus digits names a historic revision. For example "...%42" loads
     * revision "42" via getVersionedInstance; any other URI loads the current instance. A
     * malformed URI is rethrown unchecked.
     */
    public static IJSUIObject loadInstance(String uri, List fieldIds, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole, boolean processPDI) {
        try {
			IPObject instance = null;
			Matcher matcher = Pattern.compile(".+%([0-9]+)$").matcher(uri);
			if (!matcher.matches()) {
				instance = dataService.getInstance(SubterraURI.getSubterraURI(uri));
				}
			else {
				// here use also resolvable historic instances
				instance = dataService.getVersionedInstance(SubterraURI.getSubterraURI(uri), matcher.group(1));
				}
            return transformInstance(instance, fieldIds, false, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole, processPDI);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
		
    public static IJSUIObject transformInstanceForRendering(IPObject pObject) {
        return transformInstance(pObject, null, true, null, null, true, false, null);
    }

    public static IJSUIObject transformInstance(IPObject pObject, List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole) {
        return transformInstance(pObject, fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole, true);
    }

    public static IJSUIObject transformInstance(IPObject pObject, List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole, boolean processPDI) {
        return transformInstance(pObject, fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole, processPDI, null);
        }

    public static IJSUIObject transformInstance(IPObject pObject, List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole, boolean processPDI, @Nullable IScope scope) {
        assert pObject != null;
        try {
            // Adapting can throw UnresolvableObjectException, which is wrapped unchecked here so
            // callers need not declare it.
            IJSObjectTransformer transformer = (IJSObjectTransformer) pObject.adapt(IJSObjectTransformer.class);
            return transformInstance(transformer, pObject, fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole, processPDI, scope);
        } catch (UnresolvableObjectException e) {
            throw new RuntimeException(e);
        }
    }

    public static IJSUIObject transformInstance(IJSObjectTransformer transformer, IPObject pObject, List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole, boolean processPDI) {
        return transformInstance(transformer, pObject, fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole, processPDI, null);
    }

    /**
     * Builds the UI object, then enriches work items. The outline number is only added when the
     * caller may read the item. PDI post-processing runs only for editable, resolvable items when
     * processPDI is set; its last argument is true when the UI item has no URI yet.
     */
    @SneakyThrows
    public static IJSUIObject transformInstance(IJSObjectTransformer transformer, IPObject pObject, List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole, boolean processPDI, @Nullable IScope scope) {
        assert pObject != null;
        try {
		IJSUIObject jsInstance;
        // The reuse context is closed as soon as the transform ends, so it covers only
        // transformToJS and not the work item post-processing below.
        try (PObjectReuseContext context = new PObjectReuseContext()) {
            jsInstance = transformer.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole);
            }
        if (jsInstance instanceof JSWorkItem && pObject.can().read()) {
            jsInstance.setValue("outlineNumber", TrackerTreeTableDataProvider.getOutlineNumberForWI((IWorkItem) pObject));
            if (!readOnly && processPDI && !pObject.isUnresolvable()) {
                JSWorkItem wi = (JSWorkItem) jsInstance;
                WorkItemDataProvider.postProcessPDI((IWorkItem) pObject, wi, uiRole, processPDI, wi.getUri() == null);
                }
            }
		return jsInstance;
        } catch (UnresolvableObjectException e) {
            throw new RuntimeException(e);
        }
		}

    /**
     * Deletes without any permission pre-check. Each object is forgotten after deletion, so
     * callers must not reuse the returned instances.
     */
    public static void deleteInstances(Set<String> uris) {
        List<IPObject> instances = dataService.getInstances(toSubterraURIs(uris));
        for (IPObject obj : instances) {
            deleteInstance(obj);
            obj.forget();
            }
        }

    // Return null is success, otherwise error message
    public static String deleteInstancesWithCheck(Set<String> uris) {
        // All-or-nothing: if any instance fails the policy check, none are deleted and the
        // localized message is returned.
        List<IPObject> instances = dataService.getInstances(toSubterraURIs(uris));
        String cannotDeleteMsg = checkCanDelete(instances);
        if (cannotDeleteMsg != null) {
            return cannotDeleteMsg; // skip delete in case of error
            }
        for (IPObject obj : instances) {
            deleteInstance(obj);
            obj.forget();
            }
        return null;
        }

    /**
     * Builds a localized refusal message, or returns null when every instance may be deleted,
     * including for an empty list. For example, 2 of 3 refused gives "cannotDeleteSome" with the
     * two names, 15 of 20 refused gives "cannotDeleteCount" with "15", and 5 of 5 refused gives
     * "cannotDeleteAny".
     */
    private static String checkCanDelete(List<IPObject> instances) {
        IPersistencePolicy policy = dataService.getPersistencePolicy();
        int cannotDeleteCount = 0;
        int cannotDeleteNamesMax = 10;
        List<String> cannotDeleteNames = new ArrayList<>();
        Set<String> prototypes = new HashSet<>();
        for (IPObject obj : instances) {
            // Resolving is needed before the prototype and the policy can be queried; the object
            // is forgotten again at the end of the loop.
            obj.resolve();
            prototypes.add(obj.getPrototype().getName());
            if (!policy.canDeleteInstance(obj)) {
               if (++cannotDeleteCount <= cannotDeleteNamesMax) {
                    cannotDeleteNames.add(getName(obj));
                    } else {
                    // Past ten refusals the name list is dropped, which is safe because the "some"
                    // message is only used when the count is ten or less.
                    cannotDeleteNames = null;
                    }
                }
            obj.forget();
            }
        if (cannotDeleteCount > 0) {
            // The name list is only needed while at least one instance is deletable and no more
            // than ten are refused.
            if (cannotDeleteCount < instances.size() && cannotDeleteCount <= cannotDeleteNamesMax) {
                return Localization.getString("form.message.deletion.cannotDeleteSome", JSSharedUtil.join(cannotDeleteNames, Localization.getString("definition.commaSpace")));
            } else if (cannotDeleteCount < instances.size() && cannotDeleteCount > cannotDeleteNamesMax) {
                return Localization.getString("form.message.deletion.cannotDeleteCount", String.valueOf(cannotDeleteCount));
            } else {
                return Localization.getString("form.message.deletion.cannotDeleteAny");
                }
            }
        return null;
        }

    /**
     * A work item inside a module is removed from that module and the module is saved, rather than
     * deleting the item directly. A work item outside a module, or any other object, is deleted
     * outright.
     */
    private static void deleteInstance(IPObject obj) {
        if (obj instanceof IWorkItem) {
            IWorkItem workItem = (IWorkItem) obj;
            IModule module = workItem.getModule();
            if (module != null) {
                module.removeWorkItem(workItem);
                module.save();
            } else {
                workItem.delete();
                }
            } else {
            dataService.delete(obj);
            }
        }

    /**
     * Work items are named by their id; other objects by the object name in their local id.
     */
    private static String getName(IPObject obj) {
        if (obj instanceof IWorkItem) {
            return ((IWorkItem) obj).getId();
        } else {
            return obj.getObjectId().getLocalId().getObjectName();
            }
        }

    /**
     * One malformed URI aborts the whole conversion with an unchecked exception, before any caller
     * starts deleting.
     */
    private static List<SubterraURI> toSubterraURIs(Set<String> uris) {
        try {
            List<SubterraURI> urisList = new ArrayList<>();
            for (String uri : uris) {
                urisList.add(SubterraURI.getSubterraURI(uri));
                }
            return urisList;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
            }
        }

    /**
     * A malformed URI counts as not deleted.
     */
    public static boolean checkInstanceDeleted(String uri) {
        try {
            SubterraURI subterraURI = SubterraURI.getSubterraURI(uri);
            return dataService.getInstance(subterraURI).isUnresolvable();
        } catch (URISyntaxException e) {
            return false;
            }
        }

    public static void saveInstance(final JSUIObject jsObject, final List fieldIds, final String uiRole, final IJSRPCCallback callback) {
        // A one-element array lets the first Runnable hand the new URI to the second one, since
        // captured locals must be effectively final.
        final String[] uri = new String[1];
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                uri[0] = saveInstance(jsObject);
            }
        });
        // the saved object is loaded in a separate transaction
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(loadInstance(uri[0], fieldIds, null, null, false, true, null));
            }
        });
    }

    public static String saveInstance(IJSUIObject jsObject) {
        return saveInstance2(jsObject).getUri().toString();
    }

    /**
     * A URI on the UI object means update, none means create. If an update is refused as stale,
     * the unchanged stored object is still returned, without error.
     */
    public static IPObject saveInstance2(IJSUIObject jsObject) {
        if (jsObject.getUri() != null) {
            return updateInstance(jsObject).getPObject();
        }
		else {
            return createInstance(jsObject);
            }
        }

	@NotNull
    public static PObjectDataServiceImpl.SaveResult saveInstanceWithResult(IJSUIObject jsObject) {
        if (jsObject.getUri() != null) {
            return updateInstance(jsObject);
        }
		else {
            return new PObjectDataServiceImpl.SaveResult(createInstance(jsObject));
            }
        }

    /**
     * Work items targeted at a document path (not a folder) go through the module or documents
     * API. Anything else, including the case where modules are not allowed, falls through to a
     * plain instance created from the prototype name.
     */
    public static IPObject createInstance(final IJSUIObject jsObject) {
        if (jsObject instanceof JSWorkItem) {
            JSWorkItem wi = (JSWorkItem) jsObject;
            if (wi.scope != null && wi.scope.getDSPath() != null && !wi.scope.isDSFolder()) {
                if (PortalService.getPortal().isModuleScope(wi.scope)) {
                    if (trackerService.getTrackerPolicy().canUseModules()) {
                        // If module creation returns null, control falls through to the generic
                        // creation at the end.
                        IWorkItem createdWI = ModulesDataProvider.createWorkItem(wi);
                        if (createdWI != null) {
                            RpcDetailsImpl.get().setOperationName("Create Work Item").setObjectName(WorkItemDataProvider.getRpcLogObjectName(createdWI));
                            return createdWI;
                            }
                        }
                } else if (trackerService.getTrackerPolicy().canUseLiveDocs()) {
                    // The target location is the tracker project's location with the scope's
                    // document path appended.
                    ILocation location = trackerService.getTrackerProject(wi.scope.getProjectId()).getLocation();
                    location = location.append(wi.scope.getDSPath());
                    IDocumentsManager documentsManager = trackerService.getDocumentsManager();
                    IWorkItem createWorkItem = documentsManager.createWorkItem(projectService.getProject(wi.getProject().getId()), location);
                    IJSObjectTransformer transformer = (IJSObjectTransformer) createWorkItem.adapt(IJSObjectTransformer.class);
                    transformer.updateFromJS(jsObject);
                    createWorkItem.save();
                    RpcDetailsImpl.get().setOperationName("Create Work Item").setObjectName(WorkItemDataProvider.getRpcLogObjectName(createWorkItem));
                    return createWorkItem;
                    }
                }
            }
        IPObject pObject = dataService.createInstance(jsObject.getPrototypeName());
        final IJSObjectTransformer transformer = (IJSObjectTransformer) pObject.adapt(IJSObjectTransformer.class);
        // While a work item duplication is in progress, the JS values are applied as the system
        // user.
        if (WorkItemDuplicateContext.isIn()) {
            securityService.doAsSystemUser(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    transformer.updateFromJS(jsObject);
                    return null;
                    }
                });
            } else {
            transformer.updateFromJS(jsObject);
            }
        pObject.save();
        return pObject;
        }

	@NotNull
    public static PObjectDataServiceImpl.SaveResult updateInstance(@NotNull final IJSUIObject jsObject) {
        try {
            // The object must be resolved before isSaveAllowed reads its data revision and
            // history.
            IPObject pObject = dataService.getInstance(SubterraURI.getSubterraURI(jsObject.getUri()));
			pObject.resolve();
			if (isSaveAllowed(jsObject, pObject)) {
				return new PObjectDataServiceImpl.SaveResult(doUpdate(jsObject, pObject));
				}
            else {
                // The save is refused and the unchanged object is returned with the flag set to
                // true.
                return new PObjectDataServiceImpl.SaveResult(pObject, true);
                }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
            }
        }

	/**
	 * Refuses the save when the client sent a data revision older than the newest revision in the
	 * object's history, unless the client forced the save. Objects without a data revision, or
	 * clients sending none, are always allowed.
	 */
	private static boolean isSaveAllowed(@NotNull IJSUIObject jsObject, @NotNull IPObject pObject) {
		if (pObject.getDataRevision() != null) {
            String uiRevision = jsObject.getDataRevision();
            IPObjectList objectHistory = dataService.getObjectHistory(pObject);
            IPObject latest = (IPObject) objectHistory.get(objectHistory.size() - 1);
            if (uiRevision != null && repositoryService.getRepository("default").compareRevisions(uiRevision, latest.getRevision()) < 0 && !jsObject.isForcedSave()) {
                return false;
                }
            }
        return true;
        }

	@NotNull
    private static IPObject doUpdate(@NotNull IJSUIObject jsObject, @NotNull IPObject pObject) {
        // The JS values are applied before the work item's log details are recorded and before
        // saving.
        IJSObjectTransformer transformer = (IJSObjectTransformer) pObject.adapt(IJSObjectTransformer.class);
        transformer.updateFromJS(jsObject);
        if (pObject instanceof IWorkItem) {
			RpcDetailsImpl.get().setOperationName("Save Work Item").setObjectName(WorkItemDataProvider.getRpcLogObjectName((IWorkItem) pObject));
            }
        pObject.save();
		return pObject;
    }

	@NotNull
	public static ArrayList<JSUser> getAllUsers() {
		ArrayList<JSUser> result = new ArrayList<JSUser>();
        // Every instance of the "User" prototype is fetched, with "name" passed as the third
        // argument.
        IPObjectList<IPObject> users = dataService.searchInstances("User", null, "name");
        for (IPObject user : users) {
			IJSObjectTransformer transformer = (IJSObjectTransformer) user.adapt(IJSObjectTransformer.class);
			// Each user is transformed read-only, without labels or field filters.
			JSUser jsUser = (JSUser) transformer.transformToJS(null, false, null, null, true, false, null);
			result.add(jsUser);
        	}
		return result;
		}

    /**
     * Turns one stored field change into a labelled UI diff. The field type comes from the
     * prototype, or else from the custom field definition. For a custom field listed as
     * incompatible, the incompatible definition is used. Any exception is logged and yields null,
     * so callers must accept null entries.
     */
    public static JSFieldDiff transformDiffToJS(IFieldDiff diff, IJSObjectTransformer transformerBefore, IJSObjectTransformer transformerAfter) {
        try {
            String fieldName = diff.getFieldName();
            IPrototype prototype = transformerAfter.getPObject().getPrototype();
            IType keyType = prototype.getKeyType(fieldName);
            String id;
            String label;
            ICustomField cField = null;
            if (keyType == null) {
                IPObject po = transformerAfter.getPObject();
                ICustomField customField = po.getCustomFieldPrototype(fieldName);
                if (customField != null) {
                    if (po.getIncompatibleCustomFieldsList().contains(fieldName)) {
                        cField = po.getIncompatibleCustomFieldPrototype(fieldName);
					}
					else {
                        cField = customField;
                        }
                    keyType = cField.getType();
                    }
                }
            // A custom field with a non-empty name supplies both id and label; otherwise the raw
            // field name is the id. The label is then looked up from the prototype, where
            // "testRunParametersInHistory" borrows the "testParameters" label.
            if (cField != null && cField.getName() != null && !cField.getName().equals("")) {
                id = cField.getId();
                label = cField.getName();
            } else {
                id = fieldName;
                if (id.equals("testRunParametersInHistory")) {
                    label = JSSharedUtil.getFieldLabel(prototype.getName(), "testParameters");
                } else {
                    label = JSSharedUtil.getFieldLabel(prototype.getName(), fieldName);
                    }
                }
            if (diff.isCollection()) {
                // Watches and votes are transformed with no item type, and any custom field found
                // for them is discarded.
                boolean votesWatches = "watches".equals(fieldName) || "votes".equals(fieldName);
                IType itemType = null;
                if (!votesWatches) {
                    // A list type contributes its item type, since each element of the collection
                    // is transformed separately.
                    if (keyType instanceof IListType) {
                        itemType = ((IListType) keyType).getItemType();
					}
					else {
                        itemType = keyType;
                        }
                } else {
                    cField = null;
                    }
                Map<ICommentBase, Boolean> resolvedMap = new HashMap<>(); // map comment-to-resolved pair
                // A comment whose resolved flag changed appears in both removed and added lists
                // under the same local id, ignoring revision. It is dropped from removed and its
                // new state recorded. A reply is also dropped from added, so only top-level
                // comments stay in the diff with a resolved marker.
                if ("comments".equals(fieldName)) {
                    Collection<ICommentBase> added = diff.getAdded();
                    Iterator<ICommentBase> i = diff.getRemoved().iterator();
                    while (i.hasNext()) {
                        ICommentBase commentBefore = i.next();
                        ICommentBase commentAfter = findComment(added, commentBefore.getLocalId());
                        if (commentAfter != null) {
                            boolean resolvedBefore = commentBefore.isResolvedComment();
                            boolean resolvedAfter = commentAfter.isResolvedComment();
                            if (resolvedBefore != resolvedAfter) {
                                resolvedMap.put(commentAfter, resolvedAfter);
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException. The later diff.getRemoved()
                                // call relies on seeing this same, now shortened, collection.
                                i.remove(); // remove from removed
                                if (commentAfter.getParentComment() != null) {
                                    added.remove(commentAfter); // remove from added
                                    }
                                }
                            }
                        }
                    }
                return new JSFieldDiff(id, label, transformDiffCollectionToJS(diff.getAdded(), transformerAfter, votesWatches ? null : itemType, fieldName, resolvedMap), transformDiffCollectionToJS(diff.getRemoved(), transformerBefore, votesWatches ? null : itemType, fieldName, resolvedMap));
            } else {
                // Scalar fields use an empty resolved map because only comment collections carry
                // resolved state.
                return new JSFieldDiff(id, label, transformDifValueToJS(diff.getBefore(), transformerBefore, keyType, fieldName, Collections.emptyMap()), transformDifValueToJS(diff.getAfter(), transformerAfter, keyType, fieldName, Collections.emptyMap()));
                }
        } catch (Exception e) {
            logger.error("Error transforming diff: " + e.getMessage());
            return null;
        }
        }

    /**
     * Matches on local ids with their revision stripped, so one comment from the before and after
     * states pairs up; the first match wins, and null means none.
     */
    private static ICommentBase findComment(Collection<ICommentBase> comments, ILocalId lid) {
        for (ICommentBase comment : comments) {
            if (lid.removeRevision().equals(comment.getLocalId().removeRevision())) {
                return comment;
            }
            }
        return null;
        }

    /**
     * Keeps element order and size; an element that fails to transform becomes null in the result
     * rather than aborting the list.
     */
    private static Collection transformDiffCollectionToJS(Collection col, IJSObjectTransformer transformer, IType itemType, String fieldId, Map<ICommentBase, Boolean> resolvedMap) {
        List result = new ArrayList(col.size());
        Iterator iter = col.iterator();
        while (iter.hasNext()) {
            result.add(transformDifValueToJS(iter.next(), transformer, itemType, fieldId, resolvedMap));
            }
        return result;
        }

    /**
     * The order of the checks matters: the specific model types are mapped to a display string, or
     * kept as is, before the generic persistent-object branch. Persistent objects are transformed
     * read-only without labels, with the system property flag passed as onlyFieldsForRendering.
     */
    private static Object transformDifValueToJS(Object value, IJSObjectTransformer transformer, IType keyType, String fieldId, Map<ICommentBase, Boolean> resolvedMap) {
        if (value == null) {
            return null;
        } else if (value instanceof IModule) {
			IModule module = (IModule) value;
			return module.getTitleWithSpace();
		}else if (value instanceof IModule.IOutlineNumberingDef) {
            return ((IModule.IOutlineNumberingDef) value).getPrefix();
        } else if (value instanceof ITestRunAttachment) {
            return ((ITestRunAttachment) value).getFileName();
        } else if (value instanceof IWorkflowSignature) {
            return value;
        } else if (value instanceof IPObject) {
            IJSUIObject uiObject = transformInstance((IPObject) value, null, fixDPP13947(), null, null, true, false, null);
            // For comments missing from the resolved map the flag is set to null.
            if (uiObject instanceof JSComment) {
                ((JSComment) uiObject).setWasResolved(resolvedMap.get(value));
                }
            return uiObject;
        } else {
            try {
                // A document's folder field holds a folder name, which is resolved to the folder's
                // title or name. Work item descriptions are rendered as rich text for comparison,
                // and any other value goes through the transformer's scalar conversion.
                if (transformer.getPObject() instanceof IModule && "moduleFolder".equals(fieldId)) {
                    IModule document = (IModule) transformer.getPObject();
                    return FolderUtils.getFolder(document.getProjectId(), (String) value).getTitleOrName();
                } else if (value instanceof Text && "description".equals(fieldId) && transformer instanceof WorkitemTransformer) {
                    return ((WorkitemTransformer) transformer).transformRichTextValue((Text) value, RichTextRenderTarget.COMPARE);
                } else {
                    return transformer.transformScalarValueToJs(keyType, value, false, fieldId);
                    }
            } catch (Exception e) {
                // A failure in one field is logged with its id and yields null, so the other
                // values of the diff still come through.
                logger.error("Error transforming the field: " + fieldId, e);
                return null;
                }
            }
        }

    private static boolean fixDPP13947() {
        // Defaults to true. Boolean.valueOf yields false for any set value other than "true",
        // ignoring case.
        return Boolean.valueOf(System.getProperty("com.cydevia.portal.server.PObjectDataProvider.fixDPP13947", String.valueOf(true)));
        }

    /**
     * The template is built and handed to the callback inside one transaction.
     */
    public static void getTemplate(final String prototypeName, final String projectId, final List fieldIds, final String uiRole, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            @Override
            public void run() {
                callback.callback(getTemplate(prototypeName, projectId, fieldIds, uiRole));
            }
        });
    }

    /**
     * Creates a new instance of the prototype and transforms it as editable with labels; this
     * method does not save it. The project is set only when a project id is given.
     */
    public static IJSUIObject getTemplate(String prototypeName, String projectId, List fieldIds, String uiRole) {
        IPObject instance = dataService.createInstance(prototypeName);
        // set tracker project
        if (projectId != null) {
            ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
            instance.setValue("project", trackerProject);
        }
        return transformInstance(instance, fieldIds, false, null, null, false, true, uiRole);
    }

    /**
     * The scope must not be null; a scope without a project id yields null.
     */
    public static ITrackerProject scopeToTrackerProject(IScope scope) {
        if (scope.getProjectId() != null) {
            return trackerService.getTrackerProject(scope.getProjectId());
        } else {
            return null;
            }
        }

    /**
     * A project scope gives the project's context. A group scope is turned into a location in the
     * "default" repository, so group path "A/B" becomes "/A/B", and the owning project group's
     * context is returned. A null scope, or one with neither, gives the global context.
     */
    public static IContextId scopeToContextId(IScope scope) {
        if (scope != null) {
            if (scope.getProjectId() != null) {
                return projectService.getProject(scope.getProjectId()).getContextId();
            } else if (scope.getProjectGroupPath() != null) {
                // 1. make location
                ILocation loc = Location.getLocationWithRepository("default", "/" + scope.getProjectGroupPath());
                // 2. resolve location to project group
                return projectService.getProjectGroupOwningLocation(loc).getContextId();
                }
            }
        return ContextId.getGlobalContextId("default");
        }

    // get data revision
    public static String getDataRevision(String uri) {
        // Both a null URI and a malformed one return null; the malformed case is also logged.
        if (uri != null) {
            try {
                IPObject pObject = dataService.getInstance(SubterraURI.getSubterraURI(uri));
                return pObject.getDataRevision();
            } catch (URISyntaxException e) {
                logger.error(e.getMessage(), e);
                return null;
                }
        } else {
            return null;
            }
        }

    static public void compareUpdatedObjectRevision(String revisionBefore, String uri) {
        }

    static public void compareUpdatedObject(IJSUIObject sentFromClient, IJSUIObject updated, List ignoreFields) {
        }

    public static IPObject getRevisionObject(IPObject object, String revision) {
        // Looks up the object's revision by object id and revision string.
        IPObject revObject = dataService.getVersionedInstance(object.getObjectId(), revision);
        return revObject;
        }
    }
