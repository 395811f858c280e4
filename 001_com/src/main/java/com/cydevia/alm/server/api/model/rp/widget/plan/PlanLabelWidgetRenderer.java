/*
 * Reads the plan label widget's template and add-button parameters at construction. At render time
 * it decides whether the add button may show, then hands the plan, the chosen template and that
 * decision to PlanLabelRenderer.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;

import org.jetbrains.annotations.NotNull;

class PlanLabelWidgetRenderer extends AbstractPlanWidgetRenderer {

	private InternalPlan template;
	private boolean showAddButton;

	public PlanLabelWidgetRenderer(@NotNull final RichPageWidgetCommonContext ctx) {
		super(ctx);
		// Without a plan, template and showAddButton keep their defaults of null and false.
		if (plan == null) {
			return;
		}

		final ObjectSelectorParameter tpl = (ObjectSelectorParameter) context.parameter(PlanLabelWidget.childTemplateParameter);
		final BooleanParameter showAddButtonParam = (BooleanParameter) context.parameter(PlanLabelWidget.showAddButtonParameter);
		template = getPlan(tpl, false);
		
		showAddButton = showAddButtonParam.value();
	}
	
	@Override
	protected void render(@NotNull HtmlFragmentBuilder result) {
		
		// The add button needs the flag on, an interactive view (not PDF, print or compare), no
		// baseline revision in the transaction, and permission to create plans in the plan's own
		// scope.
		final boolean isAddVisible = showAddButton && !context.target().isPdf() && !context.target().isPrint() && !context.target().isCompare() 
				&& context.transaction().context().baselineRevision() == null
				&& plan.transaction().plans().can().inScope().forScope(plan.getReference().scope()).create();
		
		final PlanLabelRenderer renderer = new PlanLabelRenderer(plan, template, isAddVisible);
		renderer.render(result, context.target().isPdf());
	}

}
