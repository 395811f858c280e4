/*
 * Guice module that registers the activity cleaner job under the name "activityCleanerJob" as a
 * job contribution and binds the activity stream service to its implementation as an eager
 * singleton, so the service is built when the injector starts.
 */
package com.cydevia.alm.tracker.internal.guice;

import com.google.inject.AbstractModule;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.internal.activity.ActivityCleanerJobFactory;
import com.cydevia.alm.tracker.internal.activity.ActivityStreamServiceImpl;
import com.cydevia.platform.guice.internal.Contributions;
import com.cydevia.platform.jobs.internal.guice.JobContribution;

public class ActivityModule extends AbstractModule {

    @Override
    protected void configure() {
        Contributions<JobContribution> jobContributions = new Contributions<>(binder(), JobContribution.class);
        jobContributions.addBinding().toInstance(new JobContribution(ActivityCleanerJobFactory.class, "activityCleanerJob"));
        
        bind(IActivityStreamService.class).to(ActivityStreamServiceImpl.class).asEagerSingleton();
    }

}
