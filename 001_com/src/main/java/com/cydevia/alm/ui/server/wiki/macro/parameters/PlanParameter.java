/*
 * Macro parameter whose value is a tracker plan, converted by a PlanConverter that receives the
 * useCurrentAsDefault flag. It can also hand back the same plan as an object of the newer plan
 * API.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.PlanConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanParameter extends PObjectMacroParameter<IPlan> {

    PlanParameter(@NotNull PlainMacroParameter parameter, @NotNull MacroContext context, boolean useCurrentAsDefault, @NotNull MacroParameterValidator<IPlan>... validators) {
        super(parameter, context, new PlanConverter(context, useCurrentAsDefault), validators);
    }

    @Nullable
    public IPlan getPlan() {
        return getValue();
    }

    /**
     * Opens a new read-only transaction on every call and looks up the new-API plan that matches
     * the old one; a null plan gives null without opening a transaction.
     */
    @Nullable
    public InternalPlan getNewApi() {
        IPlan plan = getValue();
        return plan != null ? new ReadOnlyTransactionImpl().plans().getBy().oldApiObject(plan) : null;
    }

}
