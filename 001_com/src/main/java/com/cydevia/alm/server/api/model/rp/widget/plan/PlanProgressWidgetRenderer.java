/*
 * Builds the progress-bar widget for a plan. The constructor reads the showIdealProgress and
 * showLabel flags and the advanced width value once. render hands them, with the plan, to
 * PlanProgressRenderer at normal bar size and tells it whether the target is PDF. A width that
 * fails to parse is reported as a widget warning and leaves width null.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.server.api.model.rp.widget.DimensionReader;
import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * we render only progressBar
 *
 */
class PlanProgressWidgetRenderer extends AbstractPlanWidgetRenderer {

	private boolean showIdealProgress;
	private boolean showLabel;
	private String width;

	public PlanProgressWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
		super(context);
		// Without a plan, every option keeps its Java default (false, false and null), and render
		// still passes these on.
		if (plan == null) {
			return;
		}
		BooleanParameter showIdealProgressParameter = context.parameter("showIdealProgress");
		showIdealProgress = showIdealProgressParameter.value();
		BooleanParameter showLabelParameter = context.parameter("showLabel");
		showLabel = showLabelParameter.value();
		StringParameter advanced = ObjectUtils.notNull((StringParameter) advancedParameter("width"));
		String widthValue = advanced.value();
		String badUnitMessage = context.localization().getString("richpages.widget.warning.badUnitsOfWidth");
		String invalidValueMessage = context.localization().getString("richpages.widget.warning.invalidWidth", widthValue);
		// Unit.PX is passed as the default unit, and px and % as the only allowed units. The
		// reader's error text comes from the two localized messages built above.
		DimensionReader.DimensionReadResult result = new DimensionReader(Unit.PX, Arrays.asList(Unit.PX, Unit.PCT), badUnitMessage, invalidValueMessage).fromValue(widthValue);
		String errorMessage = result.errorMessage();
		if (errorMessage != null) {
			reportWarning(errorMessage);
		} else {
			width = result.dimensionString();
		}
	}

	@Override
	protected void render(@NotNull HtmlFragmentBuilder builder) {
		new PlanProgressRenderer(plan, PlanProgressRenderer.ProgressBarSize.NORMAL, showIdealProgress, showLabel, width).render(builder, context.target().isPdf());
	}
}
