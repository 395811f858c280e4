/*
 * Job factory registered under the name migration.testSteps that builds MigrationTestStepsJob
 * units. Its constructor fills the two services from the global Guice injector, createJobUnit
 * hands them to each new job, and each job is described with a hidden descriptor that carries the
 * job label.
 */
package com.cydevia.alm.tracker.internal;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.spi.HiddenJobDescriptor;

public class MigrationTestStepsJobFactory implements IJobUnitFactory {
    private ITestManagementService testService;
    private ITrackerService trackerService;

    public MigrationTestStepsJobFactory() {
        // Member injection runs here, so the @Inject setters have supplied both services before
        // any job unit is created.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setTestService(ITestManagementService testService) {
        this.testService = testService;
    }

    @Inject
    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public String getName() {
        return "migration.testSteps";
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new HiddenJobDescriptor(IMigrationTestStepsJob.JOB_LABEL, jobUnit);
    }

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        // The job is given this factory as its creator, plus the two injected services its migrate
        // step needs.
        MigrationTestStepsJob job = new MigrationTestStepsJob(name, this);
        job.setTestService(testService);
        job.setTrackerService(trackerService);
        return job;
    }

}
