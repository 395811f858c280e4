/*
 * Exposes a plan's records as an updatable field over the IPlan that the ProxyField base holds.
 * add and remove resolve a work item reference to the underlying work item through the same
 * transaction, then call the plan's own record methods; add wraps the new record in a
 * ProxyUpdatablePlanRecord. Emptiness comes from the size of the stored value, and rendering gives
 * an empty renderer. Each public method first checks that the transaction is still open.
 */
package com.cydevia.alm.server.api.model.plan.record;

import com.cydevia.alm.server.api.model.fields.ProxyField;
import com.cydevia.alm.server.api.model.fields.ProxyReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItem;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.plan.record.PlanRecord;
import com.cydevia.alm.shared.api.model.plan.record.UpdatablePlanRecordsField;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanRecord;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ProxyPlanRecordsField extends ProxyField<IPlan> implements UpdatablePlanRecordsField {

    public ProxyPlanRecordsField(@NotNull String id, @NotNull IPlan plan, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, plan, transaction);
    }

    @Override
    @NotNull
    public PlanRecord add(@NotNull WorkItemReference itemReference) {
        transaction.checkNotFinished();
        // The reference is resolved inside this transaction, so the plan receives the work item as
        // seen by it.
        IPlanRecord record = object.addRecord(ProxyWorkItem.getIWorkItem(itemReference, transaction));
        return new ProxyUpdatablePlanRecord(record);
    }

    @Override
    public void remove(@NotNull WorkItemReference itemReference) {
        transaction.checkNotFinished();
        object.removeRecord(ProxyWorkItem.getIWorkItem(itemReference, transaction));
    }

    @Override
    @NotNull
    public ReadOnlyFieldStateAnalyzer is() {
        transaction.checkNotFinished();
        return new ProxyReadOnlyFieldStateAnalyzer(id, object) {
            @Override
            public boolean empty() {
                // Relies on the stored value being a non-null Collection; the field counts as
                // empty exactly when that collection has no elements.
                return ((Collection<?>) object.getValue(id)).isEmpty();
            }
        };

    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        return new EmptyRenderer<>(getUiContext());
    }
}
