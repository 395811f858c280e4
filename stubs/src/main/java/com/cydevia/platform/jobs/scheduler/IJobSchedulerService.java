// Stand-in for the host's job scheduler service.
package com.cydevia.platform.jobs.scheduler;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;

public interface IJobSchedulerService {

    /** Creates the job unit of the named factory, sets its parameters, spawns the job and schedules it now. */
    IJob scheduleImmediately(JobExecutionRequest request) throws GenericJobException;
}
