/*
 * Binds the generic status-button renderer to plans. The status field supplies the selected
 * option, finishedOn supplies the date shown under it, and the plans/plan-status enumeration
 * supplies the list of buttons. Localized strings supply the confirmation dialog's title, text and
 * button label.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.ScopeWithTypeSelector;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders status buttons for the Plan
 *
 */
public class PlanStatusButtonWidgetRenderer extends StatusButtonWidgetRenderer<Plan> {

	public PlanStatusButtonWidgetRenderer(@NotNull RichPageWidgetRenderingContext context) {
		super(context);
	}

	@Override
	@Nullable
	protected EnumOption getSelectedOption(@NotNull Plan value) {
		return value.fields().status().get();
	}

	@Override
	@Nullable
	protected String getFinishedOn(@NotNull Plan value) {
		return value.fields().finishedOn().asString();
	}

	@Override
	@NotNull
	protected ScopeWithTypeSelector<Enumeration> getEnumeration() {
		return context.transaction().enumerations().getEnumeration("plans/plan-status");
	}

	@NotNull
	@Override
	protected String getConfirmationDialogMessage() {
		return localization.getString("macro.status-button.doYouWantOverwritePlanStatus");
	}

	@NotNull
	@Override
	protected String getConfirmationDialogTitle() {
		return localization.getString("macro.status-button.doYouWantOverwritePlanStatusTitle");
	}

	@Override
	@Nullable
	protected Plan getObject() {
		// Called from the base class field initializer before this subclass is fully constructed,
		// so it reads only the inherited context.
		return getPlan((ObjectSelectorParameter) context.parameter("plan"), true);
	}

	@Override
	protected String getConfirmButtonLabel() {
		return localization.getString("definition.save");
	}

	@Override
	protected String getConfirmKey() {
		// Every plan status button puts the widget ID into its data-confirm-key attribute.
		return PlanStatusButtonWidget.ID;
	}

}
