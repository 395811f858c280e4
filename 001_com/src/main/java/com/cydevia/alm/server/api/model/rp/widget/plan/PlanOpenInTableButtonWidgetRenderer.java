/*
 * Builds the open-in-table button from the plan prepared by the base renderer: a localized label,
 * an overview text carrying the number of resolvable items, and the plan's open-in-table link. The
 * shared OpenInTableButtonWidgetRenderer then writes the HTML.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.server.api.model.rp.widget.OpenInTableButtonWidgetRenderer;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;

public class PlanOpenInTableButtonWidgetRenderer extends AbstractPlanWidgetRenderer {
	public PlanOpenInTableButtonWidgetRenderer(@NotNull final RichPageWidgetCommonContext context) {
		super(context);
	}

	@Override
	protected void render(@NotNull final HtmlFragmentBuilder result) {
		final String label = this.localization.getString("macro.plan-open-in-table.label");
		// The item count is passed as the single message argument; a plan with 7 resolvable items
		// gives the argument "7".
		final String overview = this.localization.getString("macro.plan-open-in-table.overview", new String[]{Integer.toString(getNumberOfWorkItems())});
		final OpenInTableButtonWidgetRenderer renderer = new OpenInTableButtonWidgetRenderer(label , overview, constructURL());
		renderer.render(this.context, result);
	}
	
	@NotNull
	private PortalLink constructURL() {
		return this.plan.utils().getOpenInTableLink();
	}
	
	private int getNumberOfWorkItems() {
		// When there is no plan the count is 0.
		if (this.plan != null) {
			return this.plan.utils().getResolvableItems().size();
		}
		
		return 0;
	}
}
