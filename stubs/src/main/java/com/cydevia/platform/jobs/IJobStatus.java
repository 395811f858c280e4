// Stand-in for the host platform's job status (the outcome of a job run).
package com.cydevia.platform.jobs;

public interface IJobStatus {

    enum JobStatusType {
        STATUS_TYPE_OK, STATUS_TYPE_FAILED, STATUS_TYPE_CANCELLED;

        /** The type's name without the prefix, e.g. "OK". */
        public String getName() {
            return name().substring("STATUS_TYPE_".length());
        }
    }

    JobStatusType getType();

    String getMessage();

    Throwable getError();
}
