/*
 * Burn-up variant of the plan burn macro: it supplies the chart builder that plots done work
 * against an ideal line, together with a total-work line.
 */
package com.cydevia.alm.ui.server.wiki.plan.burn;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;

import org.jetbrains.annotations.NotNull;

public class PlanBurnUpMacro extends AbstractPlanBurnMacro {

    public PlanBurnUpMacro(@NotNull MacroContext context, @NotNull PlainMacro plainMacro) {
        super(context, plainMacro);
    }

    @Override
    @NotNull
    protected BurnChartBuilder createChartBuilder() {
        return BurnChartBuilder.burnUp(parameters);
    }


}
