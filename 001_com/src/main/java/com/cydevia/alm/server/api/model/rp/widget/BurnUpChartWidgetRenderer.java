/*
 * Burn-up chart series, which plot ideal and done progress directly instead of subtracting them
 * from a total. The series names come from localization.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.plan.PlanStatistics;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;

import org.jetbrains.annotations.NotNull;

public class BurnUpChartWidgetRenderer extends AbstractBurnChartWidgetRenderer {

	public BurnUpChartWidgetRenderer(RichPageWidgetRenderingContext context) {
        super(context, true);
    }

    @Override
    protected float getIdealProgressValue(@NotNull PlanStatistics statistics, boolean future) {
        // The future flag is not used here. Example: idealProgress 30 is plotted as 30.
        return statistics.idealProgress();
    }

    @Override
    protected float getRealProgressValue(@NotNull PlanStatistics statistics, boolean future) {
        // The value done is plotted as it is, whatever the future flag.
        return statistics.done();
    }

    @Override
    @NotNull
    protected String getRealProgressSerieName() {
        return context.localization().getString("macro.plan-burn.doneWork");
    }

    @Override
    @NotNull
    protected String getIdealProgressSerieName() {
        return context.localization().getString("macro.plan-burnup.idealDoneWork");
    }
}
