/*
 * Describes the plan label rich page widget: its icon, localized texts, parameters and the classes
 * that do its work. Rendering goes to PlanLabelWidgetRenderer and parameter dependencies go to
 * PlanLabelWidgetDependenciesProcessor. Both read the parameters defined here under the same keys.
 * The plan parameter is declared a dependency source and the template selector a dependency
 * target, so the processor can narrow the offered templates to the chosen plan.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class PlanLabelWidget extends AbstractPlanWidgetImpl {
	
	public static final String ID = "com.cydevia.planLabel";
	
	/**
	 * Package-private so the renderer and the dependencies processor can look up the template
	 * selector and the add-button flag by the keys used when defining them.
	 */
	static final String childTemplateParameter = "childTemplate";
	static final String showAddButtonParameter = "showAddButton";
	
	@Override
	@NotNull
	public String getIcon(@NotNull final RichPageWidgetContext widgetContext) {
		return "/cydevia/ria/images/widgets/planLabel.png";
	}
	
	@NotNull
	@Override
	public String getLabel(@NotNull final SharedContext context) {
		return context.localization().getString("richpages.widget.plan.label.label");
	}

	@NotNull
	@Override
	public String getDetailsHtml(@NotNull final RichPageWidgetContext widgetContext) {
		return widgetContext.localization().getString("richpages.widget.plan.label.detailsHtml");
	}

	@NotNull
	@Override
	public String getDescriptionHtml(@NotNull final RichPageWidgetContext widgetContext) {
		return widgetContext.localization().getString("richpages.widget.plan.label.descriptionHtml");
	}

	@NotNull
	@Override
	public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory parameterFactory) {
		final StrictMap<String, RichPageParameter> result = new StrictMapImpl<String, RichPageParameter>();
		final SharedLocalization loc = parameterFactory.context().localization();
		// The plan entry goes in first; the template selector below is a dependency target whose
		// allowed objects are recomputed from that plan, and it offers only plan templates.
		definePlanParameter(parameterFactory, result);
		result.put(childTemplateParameter, parameterFactory.objectSelector(loc.getString("richpages.widget.plan.label.parameters.template")).allowedPrototypes(PrototypeEnum.Plan).selectTemplates(true).dependencyTarget(true).build());
		// The add button defaults to on; the renderer still hides it in PDF, print and compare
		// output and when a baseline revision is being viewed.
		result.put(showAddButtonParameter, parameterFactory.bool(loc.getString("richpages.widget.plan.label.parameters.showAddButton")).value(true).build());
		return result;
	}

	@Override
	protected boolean isPlanParameterDepencySource() {
		return true;
	}
	
	@NotNull
	@Override
	public String renderHtml(@NotNull final RichPageWidgetRenderingContext context) {
		return new PlanLabelWidgetRenderer(context).render();
	}

	
	@Override
	public void processParameterDependencies(@NotNull RichPageWidgetDependenciesContext ctx) {
		new PlanLabelWidgetDependenciesProcessor(ctx).process();
	}

}
