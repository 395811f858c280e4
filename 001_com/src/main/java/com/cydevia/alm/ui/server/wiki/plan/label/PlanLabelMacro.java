/*
 * Wiki macro that reads a required plan, an optional child-template plan and a create-button flag
 * from the macro text, then hands them to PlanLabelRenderer to draw the plan's label. The
 * constructor registers each parsed parameter in the inherited parameters list, which the base
 * validate checks. validate then adds a PlanTemplateValidator check of the chosen template under
 * the "child-template" key. Rendering offers a create-child button only when several page, plan
 * and permission conditions all hold. Use is licensed only when the tracker policy allows plans.
 */
package com.cydevia.alm.ui.server.wiki.plan.label;

import com.cydevia.alm.server.api.model.rp.widget.plan.PlanLabelRenderer;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.server.wiki.macro.AbstractMacroParameters;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.CydeviaWikiMacro;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.PlanParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.PlanParameterRequired;
import com.cydevia.alm.ui.server.wiki.plan.PlanTemplateValidator;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanLabelMacro extends AbstractMacroParameters implements CydeviaWikiMacro {
	@NotNull
	private final PlanParameterRequired planParameter;

	@NotNull
	private final PlanParameter childTemplateParameter;

	@NotNull
	private final MacroParameter<Boolean> createButtonParameter;

	/**
	 * Built in a field initializer, so it runs after the super constructor and can call the
	 * inherited localization(); it reports errors under the same "child-template" name used for
	 * the parameter.
	 */
	@NotNull
	private final PlanTemplateValidator templateValidator = new PlanTemplateValidator("child-template", localization());

	/**
	 * Set only by hasLicense; no other method in this class reads it.
	 */
	private ITrackerService trackerService;

	public PlanLabelMacro(@NotNull MacroContext context, @NotNull PlainMacro plainMacro) {
		super(context, plainMacro);

		PlainMacroParameter planMacroParameter = parametersAccessor.getDefaultParameter("plan");
		// The plan is read with getDefaultParameter under the name "plan" and registered in the
		// inherited list so the base validate covers it.
		parameters.add(planParameter = parameterFactory.planParameterRequired(planMacroParameter, true));
		PlainMacroParameter templateParameter = parametersAccessor.getParameter("child-template");
		parameters.add(childTemplateParameter = parameterFactory.planParameter(templateParameter, false));
		PlainMacroParameter createButtonParameter = parametersAccessor.getParameter("create-button");
		// The flag is created with true as its second argument, the same pattern PlanProgressMacro
		// uses for its boolean options.
		parameters.add(this.createButtonParameter = parameterFactory.booleanParameter(createButtonParameter, true));
	}

	@NotNull
	@Override
	public Map<String, String> validate() {
		Map<String, String> errors = super.validate();

		// If the base validation already reported a problem for this key, that message is kept and
		// the template check is skipped rather than overwriting it.
		if (!errors.containsKey("child-template")) {
			String error = validateChildTemplate();
			if (error != null) {
				errors.put("child-template", error);
			}
		}

		return errors;
	}

	@Nullable
	private String validateChildTemplate() {
		// When no template is chosen the result is null, meaning no error is added.
		IPlan plan = childTemplateParameter.getPlan();
		return plan != null ? templateValidator.validate(plan) : null;
	}

	@Override
	public void render(@NotNull HtmlContentBuilder builder) {
		new PlanLabelRenderer(planParameter.getNewApi(), childTemplateParameter.getNewApi(), shouldShowCreateChildButton()).render(builder, context.isInPdfMode());
	}

	private boolean shouldShowCreateChildButton() {
		Plan plan = planParameter.getNewApi();
		// The context id comes from the tracker-model plan, while the template flag below is read
		// from the newer Plan API object of the same parameter.
		IContextId contextId = planParameter.getPlan().getContextId();

		// Conditions short-circuit left to right, so the permission lookup through the object
		// resolver runs only when the flag is on, the page is editable and the plan is not a
		// template.
		return createButtonParameter.getValue() && !context.isInReadOnlyMode() && !plan.fields().isTemplate().get() && context.getObjectResolver().canCreatePlans(contextId);
	}

	@Override
	public boolean hasLicense() {
		// The tracker service is looked up again on every call and stored in the field.
		trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
		return trackerService.getTrackerPolicy().canUsePlans();
	}

	@Override
	public boolean hasPermission() {
		return planParameter.hasPermissions();
	}

	@Override
	public boolean isAvailableInCompare() {
		return false;
	}
}
