package com.cydevia.alm.shared.api.model.wi.internal;

import com.cydevia.alm.shared.api.config.internal.PrototypeField;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.shared.api.model.wi.WorkItems;
import com.cydevia.alm.shared.api.transaction.internal.WithCache;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsPayload;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work item access with a cache; getBy and search return InternalWorkItem.
 */
public interface InternalWorkItems extends WorkItems, WithCache {

    @NotNull
    @Override
    WorkItemSelector<InternalWorkItem> getBy();

    @NotNull
    @Override
    ModelObjectsSearch<InternalWorkItem> search();

    /**
     * Types available in the given project, as items.
     */
    @NotNull
    ReadOnlyStrictList<WorkItemTypeItem> getWorkItemTypes(@NotNull String projectId);

    @Deprecated
    @NotNull
    ArrayList<JSEnumOption> getWorkItemTypesOld(@NotNull String projectId);

    @Deprecated
    @Nullable
    JSWorkItem getWorkItemForInserting(@NotNull String workItemId, @NotNull String projectId, @Nullable String revision);

    @Deprecated
    void saveApprovals(@NotNull Map<String, ApprovalsPayload> approvals, boolean secured, @NotNull StrictList<WorkItemReference> secureItemsToComment);

    /**
     * Fields defined for a type in the project; typeId may be null.
     */
    @NotNull
    ImmutableStrictList<PrototypeField> getFieldsForWorkItemType(@NotNull String projectId, @Nullable String typeId);

    boolean isSecureApprovalsEnabled();

    @Deprecated
    @NotNull
    LinkedHashMap<JSObjectId, JSWorkItem> getWorkItemsForSecureApprovals(@NotNull Set<String> uris);

    /**
     * Makes later look-ups of the reference in this transaction return the given work item.
     */
    void overwriteWorkItem(@NotNull WorkItemReference workItemReference, @NotNull InternalWorkItem workItem);

    /**
     * Counterpart of overwriteWorkItem for the same reference.
     */
    void removeOverWrittenWorkItem(@NotNull WorkItemReference workItemReference);

    /**
     * Takes the type id first, then the project id.
     */
    boolean isFeatureSelectionCustomFieldDefined(@NotNull String typeId, @NotNull String projectId);
}
