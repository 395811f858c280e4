/*
 * Recomputes which plan templates the template selector offers, based on the plan chosen in the
 * same widget.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;

import org.jetbrains.annotations.NotNull;

public class PlanLabelWidgetDependenciesProcessor {
	@NotNull
	private final RichPageWidgetDependenciesContext ctx;
	
	public PlanLabelWidgetDependenciesProcessor(@NotNull final RichPageWidgetDependenciesContext ctx) {
		this.ctx = ctx;
	}
	
	public void process() {
		final ObjectSelectorParameter planParam = (ObjectSelectorParameter)ctx.parameter("plan");
		final ObjectSelectorParameter templatesParam = (ObjectSelectorParameter) ctx.parameter(PlanLabelWidget.childTemplateParameter);
		
		final Plan plan = (Plan) planParam.value();
		// Stays null when no plan is selected.
		String defaultQuery = null;
		if(plan != null) {
			// restrict templates to the project of the selected plan
			defaultQuery = "project.id:" + plan.getReferenceToCurrent().projectId();
		}
		
		// Example: a plan in a project with id P gives the query project.id:P and no current-scope
		// clause. With no plan, the query is null and the current scope is added to the default
		// query instead.
		templatesParam.set().allowedObjectsQuery(defaultQuery);
		templatesParam.set().addCurrentScopeToDefaultQuery(plan==null);
	}
}
