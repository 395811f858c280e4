/*
 * Specializes TestRunOrPlanActivityCreator for plans: it passes the plan activity source and the
 * activity service to the parent, names itself "plan", and treats an object as relevant only when
 * its prototype name is "Plan".
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.platform.persistence.model.IPObject;

import javax.inject.Inject;

public class PlanActivityCreator extends TestRunOrPlanActivityCreator {

    @Inject
    public PlanActivityCreator(PlanActivitySource source, IActivityStreamService activityService) {
        super(source, activityService);
    }

    @Override
    protected String getName() {
        return "plan";
    }

    @Override
    protected boolean isRelevant(IPObject obj) {
        return "Plan".equals(obj.getPrototype().getName());
    }
}
