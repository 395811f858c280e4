/*
 * Declares the plan status button as an inline rich-page widget with a fixed icon, a localized
 * label and descriptions, a planning tag and a single plan parameter. Rendering is delegated to
 * PlanStatusButtonWidgetRenderer, which draws the status options as buttons. When a button action
 * fires, executeAction writes the chosen status to the selected plan in the action's transaction,
 * saves it and refreshes the page.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlan;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetActionContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("hiding")
public class PlanStatusButtonWidget extends AbstractPlanWidgetImpl {

	/**
	 * The renderer also uses this value as each button's confirmation key, so both depend on it
	 * staying the same.
	 */
	public static final String ID = "com.cydevia.planStatusButton";

	/**
	 * @return status is always inline
	 */
	@Override
	public boolean isInline() {
		return true;
	}

	@NotNull
	@Override
	public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
		return "/cydevia/ria/images/widgets/icon_status_widget.png";
	}

	@NotNull
	@Override
	public String getLabel(@NotNull SharedContext context) {
		return context.localization().getString("richpages.widget.planStatusButton.label");
	}

	@NotNull
	@Override
	public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
		return widgetContext.localization().getString("richpages.widget.planStatusButton.detailsHtml");
	}

	@NotNull
	@Override
	public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
		return widgetContext.localization().getString("richpages.widget.planStatusButton.descriptionHtml");
	}

	@NotNull
	@Override
	public Iterable<String> getTags(@NotNull SharedContext context) {
		return new ImmutableStrictList<>(context.localization().getString("richpages.widget.tag.planning"));
	}

	@NotNull
	@Override
	public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
		// Only the plan parameter is defined here, and executeAction and the renderer both read it
		// back under the name plan.
		StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<>();
		definePlanParameter(factory, parameters);
		return parameters;
	}

	@NotNull
	@Override
	public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
		// Called before the renderer runs, so the inline-block style is already set on the context
		// when the HTML is produced.
		context.setInlineBlockStyle();
		return new PlanStatusButtonWidgetRenderer(context).render();
	}

	@Override
	public void executeAction(@NotNull RichPageWidgetActionContext context) {
		ObjectSelectorParameter parameter = context.parameter("plan");
		Plan plan = parameter.value();
		// With no plan selected there is nothing to update, so the action is ignored and the page
		// is not refreshed.
		if (plan == null) {
			return;
		}
		UpdatablePlan updatablePlan = plan.getUpdatable(context.transaction());
		// The action id is used as the id of a plan-status option, which matches the ids the
		// renderer writes into each button's data-action-id attribute.
		updatablePlan.fields().status().setById(context.actionId());
		updatablePlan.save();
		context.refresh(false);
	}

}
