// Stand-in for the host job scheduler's schedule: which job to run (the request), when (a cron expression) and whether it is disabled.
package com.cydevia.platform.jobs.scheduler;

public class JobSchedule {

    private final JobExecutionRequest executionRequest;
    private final String cronExpression;
    private final boolean disabled;

    public JobSchedule(JobExecutionRequest executionRequest, String cronExpression, boolean disabled) {
        this.executionRequest = executionRequest;
        this.cronExpression = cronExpression;
        this.disabled = disabled;
    }

    public JobExecutionRequest getExecutionRequest() {
        return executionRequest;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
