/*
 * Plan parameter variant that the factory builds for required plans, narrowing both getters from
 * nullable to @NotNull.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;

public class PlanParameterRequired extends PlanParameter {

    PlanParameterRequired(@NotNull PlainMacroParameter parameter, @NotNull MacroContext context, boolean useCurrentAsDefault, @NotNull MacroParameterValidator<IPlan>... validators) {
        super(parameter, context, useCurrentAsDefault, validators);
    }

    /**
     * Wraps the inherited result in ObjectUtils.notNull to declare it non-null. When no plan is
     * set, the outcome depends on that helper, so call this only where a plan is known to be
     * present, for example after validation has passed.
     */
    @Override
    @NotNull
    public IPlan getPlan() {
        return ObjectUtils.<IPlan> notNull(super.getPlan());
    }

    /**
     * Applies the same narrowing to the new-API plan, which inherits the fresh read-only
     * transaction lookup.
     */
    @Override
    @NotNull
    public InternalPlan getNewApi() {
        return ObjectUtils.<InternalPlan> notNull(super.getNewApi());
    }

}
