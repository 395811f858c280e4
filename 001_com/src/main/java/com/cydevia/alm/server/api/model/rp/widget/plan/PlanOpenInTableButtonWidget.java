/*
 * Defines an inline rich page widget that renders a button linking to a plan's open-in-table view,
 * listed under the planning tag. It adds no parameters beyond those definePlanParameter supplies.
 * Rendering is handed to PlanOpenInTableButtonWidgetRenderer after the rendering context is
 * switched to inline block style.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class PlanOpenInTableButtonWidget extends AbstractPlanWidgetImpl {

	public static final String ID = "com.cydevia.planOpenInTableButton";

	@Override
	public boolean isInline() {
		return true;
	}

	@Override
	@NotNull
	public String getIcon(@NotNull final RichPageWidgetContext widgetContext) {
		return "/cydevia/ria/images/widgets/icon_open_in_table.png";
	}

	@NotNull
	@Override
	public String getLabel(@NotNull final SharedContext context) {
		return context.localization().getString("richpages.widget.plan.openInTable.label");
	}

	@NotNull
	@Override
	public String getDetailsHtml(@NotNull final RichPageWidgetContext widgetContext) {
		return widgetContext.localization().getString("richpages.widget.plan.openInTable.detailsHtml");
	}

	@NotNull
	@Override
	public String getDescriptionHtml(@NotNull final RichPageWidgetContext widgetContext) {
		return widgetContext.localization().getString("richpages.widget.plan.openInTable.descriptionHtml");
	}

	@NotNull
	@Override
	public Iterable<String> getTags(@NotNull final SharedContext context) {
		// Returns a single localized planning tag, so the widget is listed under that one tag.
		final String planningTag = context.localization().getString("richpages.widget.tag.planning");
		return new ImmutableStrictList<>(new String[]{planningTag});
	}

	@NotNull
	@Override
	public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull final ParameterFactory parameterFactory) {
		final StrictMap<String, RichPageParameter> result = new StrictMapImpl<>();
		// Unlike the label widget there are no template or button options; the plan alone supplies
		// the link and the item count.
		definePlanParameter(parameterFactory, result);
		return result;
	}

	@NotNull
	@Override
	public String renderHtml(@NotNull final RichPageWidgetRenderingContext context) {
		// Set before the renderer runs so the button is laid out as an inline block within the
		// page flow.
		context.setInlineBlockStyle();
		return new PlanOpenInTableButtonWidgetRenderer(context).render();
	}

}
