/*
 * Activity creator for test runs: it passes its source and the activity service to the shared
 * superclass, names itself "testRun", and treats an object as relevant only when its prototype
 * name is "TestRun".
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.platform.persistence.model.IPObject;

import javax.inject.Inject;

public class TestRunActivityCreator extends TestRunOrPlanActivityCreator {
    @Inject
    public TestRunActivityCreator(TestRunActivitySource source, IActivityStreamService activityService) {
        super(source, activityService);
    }

    @Override
    protected String getName() {
        return "testRun";
    }

    @Override
    protected boolean isRelevant(IPObject obj) {
        return "TestRun".equals(obj.getPrototype().getName());
    }
}
