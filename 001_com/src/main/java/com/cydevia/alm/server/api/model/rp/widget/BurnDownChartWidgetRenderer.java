/*
 * Burn-down chart series, where each value is the work left: a starting amount minus the ideal or
 * the done progress. The series names come from localization.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.plan.PlanStatistics;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;

import org.jetbrains.annotations.NotNull;

public class BurnDownChartWidgetRenderer extends AbstractBurnChartWidgetRenderer {

	public BurnDownChartWidgetRenderer(RichPageWidgetRenderingContext context) {
		super(context);
	}

    @Override
    protected float getIdealProgressValue(@NotNull PlanStatistics statistics, boolean future) {
        // Future points start from the current total work, and other points start from the
        // statistics' planned work. Example: planned 100 with idealProgress 30 gives 70.
        float start = future ? getCurrentTotalWork() : statistics.planned();
        return start - statistics.idealProgress();
    }

    @Override
    protected float getRealProgressValue(@NotNull PlanStatistics statistics, boolean future) {
        // Same start as the ideal line. Example: planned 100 with done 45 gives 55 remaining.
        float start = future ? getCurrentTotalWork() : statistics.planned();
        return start - statistics.done();
    }

    @Override
    @NotNull
    protected String getRealProgressSerieName() {
        return context.localization().getString("macro.plan-burn.remainingWork");
    }

    @Override
    @NotNull
    protected String getIdealProgressSerieName() {
        return context.localization().getString("macro.plan-burndown.idealToDoWork");
    }
}
