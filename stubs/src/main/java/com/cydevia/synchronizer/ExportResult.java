// Stand-in for the host synchronizer's result of an export: its job and the check of the written file against the XML schema.
package com.cydevia.synchronizer;

import com.cydevia.platform.jobs.IJob;

public class ExportResult {

    public enum XMLValidationStatus {
        SUCCESS, FAILED, NOT_EXECUTED
    }

    /** The job of the export. */
    public interface JobStatus {
        IJob getJob();
    }

    private final JobStatus jobStatus;
    private final XMLValidationStatus validationStatus;

    public ExportResult(JobStatus jobStatus, XMLValidationStatus validationStatus) {
        this.jobStatus = jobStatus;
        this.validationStatus = validationStatus;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    /** How the written file fared against the XML schema. */
    public XMLValidationStatus getValidationStatus() {
        return validationStatus;
    }
}
