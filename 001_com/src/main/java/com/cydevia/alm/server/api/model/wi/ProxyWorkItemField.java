/*
 * Implements a field that holds a reference to another work item, stored under the field id in the
 * owning object's values. Reads turn the stored tracker item into an API WorkItem through the
 * transaction's work item lookup, and writes unwrap the proxy back to the tracker item. The
 * selector form resolves a reference first and then writes through the same setter, and rendering
 * falls back to an empty renderer when no item is available.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.fields.ProxyObjectReferenceField;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItemField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyWorkItemField extends ProxyObjectReferenceField<WorkItem, WorkItemReference, WorkItemSelector<WorkItem>>
        implements UpdatableWorkItemField {

    public ProxyWorkItemField(@NotNull String id, @NotNull IHasValues object,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Nullable
    @Override
    public WorkItem get() {
        transaction.checkNotFinished();
        IWorkItem workItem = (IWorkItem) object.getValue(id);
        if (workItem == null) {
            return null;
        }
        // The stored tracker item is converted through the transaction's lookup rather than
        // wrapped directly.
        return transaction.workItems().getBy().oldApiObject(workItem);
    }

    @Override
    public void set(@Nullable WorkItem value) {
        transaction.checkNotFinished();
        if (value == null) {
            object.setValue(id, null);
        } else {
            // The cast requires the value to be a ProxyWorkItem, since only that class exposes the
            // tracker item to store.
            object.setValue(id, ((ProxyWorkItem)value).getOldApi());
        }
    }

    @NotNull
    @Override
    public WorkItemSelector<WorkItem> set() {
        return new WorkItemSelectorImpl<WorkItem>() {

            @NotNull
            @Override
            public WorkItem reference(@NotNull WorkItemReference selected) {
                // The reference is resolved in this field's transaction and then stored through
                // set(WorkItem), so the same null handling and cast rules apply.
                WorkItem workItem = selected.getOriginal(ProxyWorkItemField.this.transaction);
                ProxyWorkItemField.this.set(workItem);
                return workItem;
            }
        };
    }

    @NotNull
    @Override
    public WorkItemRenderer render() {
        // getIfCan gives null both when the field is empty and when it cannot be read, and either
        // case yields the empty renderer.
        WorkItem workItem = getIfCan();
        if (workItem == null) {
            return new EmptyWorkItemRenderer(getUiContext(), null);
        } else {
            return new WorkItemRendererImpl(getUiContext(), workItem);
        }
    }
}
