/*
 * Serves as the transaction's entry point for work items: it turns references into proxy work
 * items and answers metadata questions about types, fields and approvals for a project. A lookup
 * first checks a per-instance map of overwritten items, then the base class's cache, and only then
 * loads the item through the tracker service. That service is fetched from the platform once, when
 * the object is built. Most public methods first check that the transaction is still open. Several
 * deprecated helpers hand work off to UI and approval code and return the JS-side objects that
 * code produces.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.ProxyCachedModelObjectsBase;
import com.cydevia.alm.server.api.model.ProxyModelObjectsSearch;
import com.cydevia.alm.server.api.model.ProxyTypesAccessor;
import com.cydevia.alm.server.services.approvals.ApprovalsServiceImpl;
import com.cydevia.alm.shared.api.config.internal.PrototypeField;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.TypesAccessor;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.shared.api.model.wi.WorkItemsPermissions;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItems;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsPayload;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.FeatureSelectionUtils;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerWorkItems;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.internal.server.navigation.InitDataProvider;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProxyWorkItems extends ProxyCachedModelObjectsBase<WorkItem, WorkItemReference> implements InternalWorkItems {
    
    /**
     * Passed to the base class's `setCacheSize` in the constructor.
     */
    private static final int defaultCacheSize = 20;
    /**
     * Holds items registered through `overwriteWorkItem`, which take priority over the cache and
     * the tracker service until removed. Lookups depend on `WorkItemReference` equality.
     */
    private final LinkedHashMap<WorkItemReference, InternalWorkItem> overwriteWorkItems
            = new LinkedHashMap<WorkItemReference, InternalWorkItem>();
    
    private ITrackerService trackerService;
    
    public ProxyWorkItems(@NotNull InternalReadOnlyTransaction transaction) {
        super(transaction);
        trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        setCacheSize(defaultCacheSize);
    }
    
    @Override
    @NotNull
    public PrototypeEnum prototype() {
        return PrototypeEnum.WorkItem;
    }
    
    @NotNull
    private InternalWorkItem getWorkItem(@NotNull WorkItemReference reference) {
        InternalWorkItem overwriteWI = overwriteWorkItems.get(reference);
        if (overwriteWI != null) {
            return overwriteWI;
        }
        WorkItem cachedObject = getCachedObject(reference);
        if (cachedObject != null) {
            return (InternalWorkItem) cachedObject;
        } else {
            return (InternalWorkItem) getObjectImpl(reference);
        }
    }
    
    @Override
    @NotNull
    protected WorkItem getObjectImpl(@NotNull WorkItemReference reference) {
        String projectId = reference.projectId();
        String id = reference.id();
        String revision = reference.requestedRevision();
        IWorkItem workItem = trackerService.getWorkItem(projectId, id);
        // With no requested revision the current item is used. Otherwise the versioned instance
        // with the same object id at that revision replaces it.
        if ( revision != null ) {
            workItem = (IWorkItem)trackerService.getDataService().getVersionedInstance(workItem.getObjectId(), revision);
        }
        return new ProxyWorkItem(workItem, transaction);
    }
    
    @Override
    @NotNull
    public WorkItemSelector<InternalWorkItem> getBy() {
        return new WorkItemSelectorImpl<InternalWorkItem>() {
            @Override
            @NotNull
            public InternalWorkItem reference(@NotNull WorkItemReference reference) {
                // Does not check whether the transaction is finished; it goes straight to the
                // lookup order in `getWorkItem`.
                return getWorkItem(reference);
            }
        };
    }
    
    @Override
    @NotNull
    public ModelObjectsSearch<InternalWorkItem> search() {
        transaction.checkNotFinished();
        return new ProxyModelObjectsSearch(this, "~created ~id");
    }
    
    @Override
    @NotNull
    public ReadOnlyStrictList<WorkItemTypeItem> getWorkItemTypes(@NotNull String projectId) {
        transaction.checkNotFinished();
        // The result keeps the order in which the project's type enum returns its options, and
        // each option is converted to its JS form before wrapping.
        Collection<ITypeOpt> types = trackerService.getTrackerProject(projectId).getWorkItemTypeEnum().getAllOptions();
        List<WorkItemTypeItem> wiTypeItems = new ArrayList<WorkItemTypeItem>();
        for (IEnumOption type : types) {
            WorkItemTypeItem wiTypeItem = new WorkItemTypeItem(AbstractTransformer.transformEnumValueToJS(type));
            wiTypeItems.add(wiTypeItem);
        }
        return new ImmutableStrictList<WorkItemTypeItem>(wiTypeItems);
    }
    
    @Override
    @Deprecated
    @NotNull
    public ArrayList<JSEnumOption> getWorkItemTypesOld(@NotNull String projectId) {
        transaction.checkNotFinished();
        ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
        List types = trackerProject.getWorkItemTypeEnum().getAllOptions();
        // Returns the raw list of the project's type options converted into a mutable list of JS
        // enum options.
        return AbstractTransformer.transformEnumCollectionToJS(types);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public JSWorkItem getWorkItemForInserting(String workItemId, String projectId, String revision) {
        transaction.checkNotFinished();
        return ModuleHandlerWorkItems.getWorkItemForInserting(workItemId, projectId, revision);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void saveApprovals(Map<String, ApprovalsPayload> approvals,
            boolean secured, @Nullable StrictList<WorkItemReference> secureItemsToComment) {
        transaction.checkNotFinished();
        // A new approvals service object is created on every call.
        ApprovalsServiceImpl approvalsService = new ApprovalsServiceImpl();
        try {
            approvalsService.saveApprovalsImpl(approvals, secured, secureItemsToComment);
        } catch (URISyntaxException e) {
            // The checked URI exception is rethrown unchecked, so a bad URI fails the whole save.
            throw new RuntimeException(e);
        }
    }
    
    @Override
    @NotNull
    public ImmutableStrictList<PrototypeField> getFieldsForWorkItemType(@NotNull String projectId,
            @NotNull final String typeId) {
        transaction.checkNotFinished();
        ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
        // Every key of the WorkItem prototype becomes a built-in field entry. These come first in
        // the result, before any custom fields.
        Collection<String> defaulKeys = trackerService.getDataService().getPrototype("WorkItem").getKeyNames();
        Map<String, ICustomField> customFields = getCustomFieldsMap(null, trackerProject);
        // Custom fields for all types are loaded first and then overlaid by those for this type.
        // In a `LinkedHashMap`, re-putting a key keeps its first position, so global {a, b} plus
        // type-specific {b', c} gives a, b', c.
        customFields.putAll(getCustomFieldsMap(typeId, trackerProject));
        ArrayList<PrototypeField> result = new ArrayList<PrototypeField>();
        final IPrototype prototype = trackerService.getDataService().getPrototype("WorkItem");
        for (final String fieldId : defaulKeys) {
            result.add(new PrototypeField() {
                
                @Override
                @Nullable
                public String getTooltip() {
                    // Built-in fields never have a tooltip here; custom fields use their
                    // description instead.
                    return null;
                }
                
                @Override
                @NotNull
                public String getLabel() {
                    return JSSharedUtil.getFieldLabel("WorkItem", fieldId);
                }
                
                @Override
                @NotNull
                public String getId() {
                    return fieldId;
                }
                
                @Override
                public boolean isEnum() {
                    // A built-in field counts as an enum when its prototype key type is a single-
                    // or multi-valued enum.
                    IType fieldType = prototype.getKeyType(fieldId);
                    if (TypeHelper.isEnumSingle(fieldType) || TypeHelper.isEnumMulti(fieldType)) {
                        return true;
                    }
                    return false;
                }
                
                @Override
                public boolean isTestStepsType() {
                    // Built-in prototype keys are never reported as test steps; only custom fields
                    // are checked for that type.
                    return false;
                }
            });
        }
        for (final ICustomField customField : customFields.values()) {
            result.add(new PrototypeField() {
                
                @Override
                @Nullable
                public String getTooltip() {
                    return customField.getDescription();
                }
                
                @Override
                @NotNull
                public String getLabel() {
                    return customField.getName();
                }
                
                @Override
                @NotNull
                public String getId() {
                    return customField.getId();
                }
                
                @Override
                public boolean isEnum() {
                    if (TypeHelper.isEnumSingle(customField.getType()) || TypeHelper.isEnumMulti(customField.getType())) {
                        return true;
                    }
                    return false;
                }
                
                @Override
                public boolean isTestStepsType() {
                    return TypeHelper.isTestSteps(customField.getType());
                }
            });
        }
        // Returns a fixed list of the built-in fields followed by the custom fields in their
        // merged order.
        return new ImmutableStrictList<PrototypeField>(result);
    }
    
    @NotNull
    private Map<String, ICustomField> getCustomFieldsMap(@Nullable String type, ITrackerProject trackerProject) {
        List<ICustomField> definedCustomFields = trackerService.getDataService().getCustomFieldsService()
                .getDefinedCustomFields("WorkItem", trackerProject.getContextId(), type);
        Map<String, ICustomField> result = new LinkedHashMap<String, ICustomField>();
        for (ICustomField customField : definedCustomFields) {
            result.put(customField.getId(), customField);
        }
        return result;
    }
    
    @Override
    public boolean isSecureApprovalsEnabled() {
        transaction.checkNotFinished();
        // Reads the secure-approvals flag from the portal's init data, not from the project.
        InitData initData = InitDataProvider.getInitData();
        return initData.secureApprovals;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    @NotNull
    public LinkedHashMap<JSObjectId, JSWorkItem> getWorkItemsForSecureApprovals(@NotNull Set<String> uris) {
        transaction.checkNotFinished();
        LinkedHashMap<JSObjectId, JSWorkItem> workItems = new LinkedHashMap<JSObjectId, JSWorkItem>();
        // The result follows the iteration order of the given set, and each item is keyed by its
        // JS object id.
        for (String uri : uris) {
            IWorkItem workItem;
            try {
                // A malformed URI stops the whole call with an unchecked exception rather than
                // skipping that entry.
                workItem = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            // Missing or unresolvable items are left out, so the result can have fewer entries
            // than the input set.
            if (workItem != null && !workItem.isUnresolvable()) {
                WorkitemTransformer tr = new WorkitemTransformer(workItem);
                // Only the id, project, status and approvals fields are sent to the transformer.
                List<String> fieldIds = Arrays.asList("id", "project",
                        "status", "approvals"
                        );
                JSWorkItem jsWorkItem = (JSWorkItem) tr.transformToJS(fieldIds, false, null, null, true, true, null);
                workItems.put(jsWorkItem.getObjectId(), jsWorkItem);
                
            }
        }
        return workItems;
    }
    
    @Override
    @NotNull
    public String getOldApiPrototype() {
        return "WorkItem";
    }
    
    @Override
    @NotNull
    public TypesAccessor types() {
        return new ProxyTypesAccessor("workitem-type", transaction);
    }
    
    @Override
    public void overwriteWorkItem(@NotNull WorkItemReference workItemReference, @NotNull InternalWorkItem workItem) {
        transaction.checkNotFinished();
        // Replaces any earlier overwrite for the same reference. From then on `getBy()` returns
        // this object for that reference.
        overwriteWorkItems.put(workItemReference, workItem);
    }
    
    @Override
    public void removeOverWrittenWorkItem(@NotNull WorkItemReference workItemReference) {
        transaction.checkNotFinished();
        // After removal, lookups fall back to the cache or the tracker service.
        overwriteWorkItems.remove(workItemReference);
    }
    
    @Override
    public boolean isFeatureSelectionCustomFieldDefined(@NotNull String typeId, @NotNull String projectId) {
        transaction.checkNotFinished();
        ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
        // Feature-selection lookup works on the project's context id, so the project is resolved
        // first.
        return FeatureSelectionUtils.isFeatureSelectionCustomFieldDefined(typeId, trackerProject.getContextId());
    }
    
    @Override
    @NotNull
    public WorkItemsPermissions can() {
        // Builds a new permissions object on each call, bound to this transaction.
        return new WorkItemsPermissionsImpl(transaction);
    }
    
}
