/*
 * Holds an activity stream service supplied by the global Guice injector: the constructor injects
 * this object's members, which calls the @Inject setter, so the getter returns the bound service
 * right after construction.
 */
package com.cydevia.alm.ws.providers;

import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.platform.guice.internal.GuicePlatform;

import javax.inject.Inject;

public class ActivityStreamServiceProvider {

    private IActivityStreamService activityStreamService;

    public ActivityStreamServiceProvider() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setActivityStreamService(IActivityStreamService activityStreamService) {
        this.activityStreamService = activityStreamService;
    }

    public IActivityStreamService getActivityStreamService() {
        return this.activityStreamService;
    }
}
