/*
 * Wiki macro that draws a progress bar for one required plan. The bar size is supplied by whoever
 * constructs the macro, while plan, show-ideal-progress, show-label and width are parsed from the
 * macro text. Each parsed parameter goes into the inherited list so the base class can validate
 * it. render passes all values unchanged to PlanProgressRenderer. The two display flags are
 * created with true and the width with "100%" as their defaults. License follows the tracker
 * policy on plans, and permission follows the plan parameter.
 */
package com.cydevia.alm.ui.server.wiki.plan.progress;

import com.cydevia.alm.server.api.model.rp.widget.plan.PlanProgressRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.ui.server.wiki.macro.AbstractMacroParameters;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.CydeviaWikiMacro;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.PlanParameterRequired;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;

public class PlanProgressMacro extends AbstractMacroParameters implements CydeviaWikiMacro {
	private static final String PARAM_SHOW_IDEAL_PROGRESS = "show-ideal-progress";
	private static final String PARAM_SHOW_LABEL = "show-label";
	private static final String PARAM_WIDTH = "width";

	@NotNull
	private final PlanParameterRequired planParameter;

	@NotNull
	private MacroParameter<Boolean> showIdealProgressParameter;

	@NotNull
	private final MacroParameter<Boolean> showLabelParameter;

	@NotNull
	private final MacroParameter<String> widthParameter;

	/**
	 * Fixed per instance by the constructor rather than read from the macro text, so one macro
	 * class can serve callers that need different bar sizes.
	 */
	private final PlanProgressRenderer.ProgressBarSize progressBarSize;

	public PlanProgressMacro(@NotNull MacroContext context, @NotNull PlainMacro plainMacro, @NotNull PlanProgressRenderer.ProgressBarSize progressBarSize) {
		super(context, plainMacro);

		this.progressBarSize = progressBarSize;

		PlainMacroParameter planMacroParameter = parametersAccessor.getDefaultParameter("plan");
		parameters.add(planParameter = parameterFactory.planParameterRequired(planMacroParameter, true));

		PlainMacroParameter showIdealProgress = parametersAccessor.getParameter(PARAM_SHOW_IDEAL_PROGRESS);
		parameters.add(showIdealProgressParameter = parameterFactory.booleanParameter(showIdealProgress, true));

		PlainMacroParameter showLabel = parametersAccessor.getParameter(PARAM_SHOW_LABEL);
		parameters.add(showLabelParameter = parameterFactory.booleanParameter(showLabel, true));

		PlainMacroParameter width = parametersAccessor.getParameter(PARAM_WIDTH);
		// Width stays a plain string such as "100%"; it is passed to the renderer without any
		// parsing or range check here.
		parameters.add(widthParameter = parameterFactory.stringParameter(width, "100%"));
	}

	@Override
	public void render(@NotNull HtmlContentBuilder builder) {
		// getRequiredValue is used for the three options because each was created with a non-null
		// default in the constructor.
		new PlanProgressRenderer(
				planParameter.getNewApi(),
				progressBarSize,
				showIdealProgressParameter.getRequiredValue(),
				showLabelParameter.getRequiredValue(),
				widthParameter.getRequiredValue()
		).render(builder);
	}

	@Override
	public boolean hasLicense() {
		// The service is looked up on each call and not cached in a field.
		ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
		return trackerService.getTrackerPolicy().canUsePlans();
	}

	@Override
	public boolean hasPermission() {
		return planParameter.hasPermissions();
	}

	@Override
	public boolean isAvailableInCompare() {
		// The macro declares itself unavailable in compare view.
		return false;
	}
}
