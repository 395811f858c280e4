// Stand-in for the host's job scheduler service.
package com.cydevia.platform.jobs.scheduler;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;

public interface IJobSchedulerService {

    /** Creates the job unit of the named factory, sets its parameters, spawns the job and schedules it now. */
    IJob scheduleImmediately(JobExecutionRequest request) throws GenericJobException;

    /** All schedules. */
    java.util.Collection<JobSchedule> getJobSchedules();

    /** The schedules whose job runs in the context (request parameter "scope"). */
    java.util.Collection<JobSchedule> getJobSchedules(com.cydevia.subterra.base.data.identification.IContextId contextId);

    boolean isSchedulerRunning();

    /** Starts running the scheduled jobs at their times. */
    void startScheduler() throws GenericJobException;

    /** Stops running the scheduled jobs (jobs can still be run at once). */
    void stopScheduler() throws GenericJobException;
}
