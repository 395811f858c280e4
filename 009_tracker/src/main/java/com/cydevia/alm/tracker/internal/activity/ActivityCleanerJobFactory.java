package com.cydevia.alm.tracker.internal.activity;

import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;

import javax.inject.Inject;

/**
 * Job factory registered under the name "activityCleanerJob"; each unit it creates runs a clean-up
 * pass of the activity stream service.
 */
public class ActivityCleanerJobFactory implements IJobUnitFactory {
    private static final String FACTORY_NAME = "activityCleanerJob";

    /**
     * Resolved once, when the class loads, so later locale changes do not affect the label.
     */
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.activityCleaner");

    private IActivityStreamService activityStreamService;

    private class Unit extends AbstractJobUnit {
        public Unit(String name, IJobUnitFactory creator) {
            super(name, creator);
        }

        @Override
        protected IJobStatus runInternal(IProgressMonitor progress) {
            // Zero total work means progress is not tracked by steps; the task is only opened and
            // closed.
            progress.beginTask(this.getName(), 0);
            try {
                activityStreamService.cleanUp();
                return getStatusOK(null);
            } finally {
                progress.done();
            }
        }
    }

    @Inject
    public ActivityCleanerJobFactory(IActivityStreamService activityStreamService) {
        this.activityStreamService = activityStreamService;
    }

    @Override
    public String getName() {
        return FACTORY_NAME;
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new BasicJobDescriptor(JOB_LABEL, jobUnit);
    }

    @Override
    public IJobUnit createJobUnit(final String name) throws GenericJobException {
        return new Unit(name, this);
    }
}
