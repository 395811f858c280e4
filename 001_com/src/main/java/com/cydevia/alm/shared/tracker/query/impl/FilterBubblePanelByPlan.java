/*
 * Sets the bubble panel's filter to one plan. It reuses the panel's existing bubble for the PLAN
 * field when there is one, and otherwise loads a plan bubble from the service.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.plan.PlanBubble;
import com.cydevia.alm.shared.tracker.query.impl.text.GenericBubble;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.shared.util.Logger;

import org.jetbrains.annotations.NotNull;

public class FilterBubblePanelByPlan {
	@NotNull private final BubblePanelImpl bubblePanel;
	
	public FilterBubblePanelByPlan(@NotNull BubblePanelImpl bubblePanel){
		this.bubblePanel = bubblePanel;
	}
	
	public void filter(@NotNull SharedPlanItem plan){
		// The probe bubble only serves to identify the PLAN field in the lookup.
		Bubble foundBubble = bubblePanel.findBubbleForSameField(new PlanBubble("PLAN", "PLAN"));
		if(foundBubble == null){
			loadPlanBubble(plan);
		}else if(foundBubble instanceof PlanBubble){
			PlanBubble planBubble = ((PlanBubble)foundBubble);
			planBubble.setFilterToPlans(new StrictListImpl<SharedPlanItem>(plan));
			bubblePanel.setFilterToBubble(planBubble);
		}else if(foundBubble instanceof GenericBubble){
			GenericBubble genericBubble = (GenericBubble)foundBubble;
			genericBubble.initializeFrom(createPlanQueryPart(plan.getReference()));
			bubblePanel.setFilterToBubble(genericBubble);
		}else{
			// Any other bubble type is only logged, and the filter stays unchanged.
			Logger.error("Plan Bubble is not instance of PlanBubble or GenericBubble");
		}
	}
	
	private void loadPlanBubble(@NotNull final SharedPlanItem plan){
		// Loads with the panel's current query context. A null result leaves the filter as it was.
		bubblePanel.context.service().bubbleQuery().loadPlanBubble(bubblePanel.getQueryContext(), createPlanQueryPart(plan.getReference()), new RPCWidgetCallback<Bubble>(null, bubblePanel.rpcPanel, true) {
			@Override
			public void callback(Bubble bubble) {
				if(bubble == null){
					return;
				}
				bubblePanel.setFilterToBubble(bubble);
			}
		});
	}
	
	@NotNull
	private LuceneQueryPart createPlanQueryPart(@NotNull PlanReference reference){
		// The query part is field PLAN with a single value, the plan reference's path.
		LuceneQueryPart queryPart = new LuceneQueryPart("PLAN");
		queryPart.addValue(reference.toPath());
		return queryPart;
	}
	
	
}
