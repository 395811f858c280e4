// Stand-in for the host platform's job status value.
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.platform.jobs.IJobStatus;

public class JobStatus implements IJobStatus {

    private final JobStatusType type;
    private final String message;
    private final Throwable error;

    public JobStatus(JobStatusType type, String message, Throwable error) {
        this.type = type;
        this.message = message;
        this.error = error;
    }

    /** The job is not kept: the status belongs to the job that returns it. */
    public JobStatus(JobStatusType type, com.cydevia.platform.jobs.IJob job, String message, Throwable error) {
        this(type, message, error);
    }

    @Override
    public JobStatusType getType() {
        return type;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        return type + (message != null ? ": " + message : "");
    }
}
