/*
 * Exposes one planning-constraint value stored under a single id on a work item as a scalar field.
 * get() reads the raw value and wraps it in a new ProxyPlanningConstraint tied to the work item
 * and transaction. set() unwraps a constraint back to its struct, and renderImpl() builds on
 * get(). Both get and set first check that the transaction has not finished.
 */
package com.cydevia.alm.server.api.model.pc;

import com.cydevia.alm.server.api.model.fields.ProxyScalarField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraint;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraintField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyPlanningConstraintField extends ProxyScalarField<PlanningConstraint> implements PlanningConstraintField {

    @NotNull
    private final IWorkItem workItem;
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    /**
     * The work item is also kept under its own type so that get() can pass it as the container
     * object of each wrapped constraint.
     */
    protected ProxyPlanningConstraintField(@NotNull String id, @NotNull IWorkItem object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
        this.workItem = object;
        this.transaction = transaction;
    }

    @Nullable
    @Override
    public PlanningConstraint get() {
        this.transaction.checkNotFinished();
        // The stored value is cast to the struct type, and a missing value yields null rather than
        // an empty wrapper. Each call creates a new wrapper, so results should be compared with
        // equals, which follows the struct.
        IPlanningConstraintStruct planningConstraint = (IPlanningConstraintStruct) this.object.getValue(this.id);
        return (planningConstraint != null) ? new ProxyPlanningConstraint(planningConstraint, this.workItem, this.transaction) : null;
    }

    @Override
    public void set(@Nullable PlanningConstraint value) {
        this.transaction.checkNotFinished();
        // A null value clears the field by storing null. Otherwise the given constraint's
        // underlying struct is stored.
        this.object.setValue(this.id, (value != null) ? value.getOldApi() : null);
    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        PlanningConstraint planningConstraint = get();
        // An absent constraint renders through an EmptyRenderer instead of a constraint renderer.
        return (planningConstraint != null) ? new PlanningConstraintRendererImpl(getUiContext(), planningConstraint) : new EmptyRenderer<>(getUiContext());
    }
}
