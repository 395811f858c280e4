/*
 * Read-only view of a plan, exposing its typed fields, its work items, statistics, direct child
 * plans and helper utilities. Changes go through getUpdatable, which needs a write transaction.
 * getOldApi returns the legacy IPlan and is marked GwtIncompatible, so it exists only in
 * server-side code.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.tracker.model.IPlan;

import org.jetbrains.annotations.NotNull;

public interface Plan extends ModelObjectBase<Plan, PlanReference> {

    @Override
    @NotNull
    PlanRenderer render();

    @Override
    @NotNull
    String label();

    @NotNull
    String decorationColor();

    @Override
    @NotNull
    PlanFields fields();

    @NotNull
    PlanWorkItems items();

    @Override
    @NotNull
    UpdatablePlan getUpdatable(@NotNull WriteTransaction transaction);

    @Override
    @GwtIncompatible
    @NotNull
    IPlan getOldApi();

    @NotNull
    PlanStatistics statistics();

    @NotNull
    IterableWithSize<Plan> children();

    @NotNull
    PlanUtils utils();

}
