/*
 * Wraps a tracker planning-constraint struct so it can be used as a PlanningConstraint within a
 * read-only transaction. The constructor builds one fields object over the struct and its
 * container object, and fields() returns that same instance on every call. render() creates a new
 * renderer from the transaction's UI context on each call. Equality and hash code follow only the
 * wrapped struct, so two proxies around equal structs are equal even if their container or
 * transaction differ.
 */
package com.cydevia.alm.server.api.model.pc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraint;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraintFields;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraintRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyPlanningConstraint implements PlanningConstraint {

    @NotNull
    private final IPlanningConstraintStruct planningConstraint;
    @NotNull
    private final InternalReadOnlyTransaction transaction;
    @NotNull
    private final ProxyPlanningConstraintFields fields;

    public ProxyPlanningConstraint(@NotNull IPlanningConstraintStruct planningConstraint, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        this.planningConstraint = planningConstraint;
        this.transaction = transaction;
        // Passing this lets the fields object read the struct back through getOldApi(), so the
        // struct field must be assigned first, as it is on the line above.
        this.fields = new ProxyPlanningConstraintFields(this, containerObject, transaction);
    }

    @NotNull
    @Override
    @GwtIncompatible
    public IPlanningConstraintStruct getOldApi() {
        return this.planningConstraint;
    }

    @NotNull
    @Override
    public PlanningConstraintFields fields() {
        return this.fields;
    }

    @Override
    public int hashCode() {
        return this.planningConstraint.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // instanceof is false for null, so equals(null) returns false without reaching the struct
        // comparison.
        if (!(obj instanceof ProxyPlanningConstraint)) {
            return false;
        }
        return this.planningConstraint.equals(((ProxyPlanningConstraint) obj).planningConstraint);
    }

    @NotNull
    @Override
    public PlanningConstraintRenderer render() {
        return new PlanningConstraintRendererImpl(this.transaction.context(), this);
    }
}
