/*
 * A renderable model object whose typed fields are a date and an enum-option constraint. getOldApi
 * returns the legacy IPlanningConstraintStruct and is marked GwtIncompatible, so it is left out of
 * GWT client builds and is reachable only in server-side code.
 */
package com.cydevia.alm.shared.api.model.pc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;

import org.jetbrains.annotations.NotNull;

public interface PlanningConstraint extends HasFields, CanRender<PlanningConstraintRenderer> {

    @Override
    @NotNull
    PlanningConstraintFields fields();

    @Override
    @NotNull
    PlanningConstraintRenderer render();

    @GwtIncompatible
    @NotNull
    IPlanningConstraintStruct getOldApi();

}
