/*
 * Read and update permission for the live plan: both checks return true, and the constructor
 * ignores its group entity.
 */
package com.cydevia.alm.tracker.web.internal.server.liveplan;

import com.cydevia.alm.projects.model.IGroupEntity;

public class LivePlanPolicy {
    public static final String CONTEXT_KEY = "livePlanPolicy";

    public LivePlanPolicy() {}

    public LivePlanPolicy( IGroupEntity ge ) {
    }
    public boolean canRead() {
        return true;
    }
    public boolean canUpdate() {
        return canRead();
    }
}
