/*
 * Burn-down variant of the plan burn macro: it supplies the chart builder that plots remaining
 * work against an ideal line, without a total-work series.
 */
package com.cydevia.alm.ui.server.wiki.plan.burn;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;

import org.jetbrains.annotations.NotNull;

public class PlanBurnDownMacro extends AbstractPlanBurnMacro {

    public PlanBurnDownMacro(@NotNull MacroContext context, @NotNull PlainMacro plainMacro) {
        super(context, plainMacro);
    }

    @Override
    @NotNull
    protected BurnChartBuilder createChartBuilder() {
        return BurnChartBuilder.burnDown(parameters);
    }
}
