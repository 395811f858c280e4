/*
 * Read-only view of an import that delegates every query to its job unit and the unit's job. The
 * import id is the job id. Finished means the job state is finished or aborted, and success is
 * judged only for a finished job.
 */
package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.importer.IImportCommand.IImportResult;
import com.cydevia.alm.tracker.importer.IImportCommand.IImportResult.Status;
import com.cydevia.alm.tracker.importer.IImportInfo;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobStatus.JobStatusType;
import com.cydevia.platform.jobs.JobState;

import org.jetbrains.annotations.NotNull;

public class ImportInfo implements IImportInfo {

    @NotNull
    private final IImportJobUnit jobUnit;

    public ImportInfo(@NotNull IImportJobUnit jobUnit) {
        this.jobUnit = jobUnit;
    }

    @Override
    public IUser getAuthor() {
        return jobUnit.getAuthor();
    }

    @Override
    public String getImportId() {
        return jobUnit.getJob().getId();
    }

    @Override
    public IJob getJob() {
        return jobUnit.getJob();
    }

    @Override
    public IImportResult getImportResult() {
        return jobUnit.getImportResult();
    }

    @Override
    public boolean isFinished() {
        JobState state = getJob().getState();
        // An aborted job also counts as finished, so a cancelled import reports finished but not
        // successful.
        return state == JobState.STATE_FINISHED || state == JobState.STATE_ABORTED;
    }

    @Override
    public boolean isSuccessful() {
        if (!isFinished()) {
            // Success is undefined before the job ends, so callers must check isFinished first.
            throw new IllegalStateException("Export is not finished yet");
        }

        IJobStatus status = getJob().getStatus();

        // A finished job with no status is treated as failed.
        if (status == null) {
            return false;
        }

        // Both layers must agree: the job status must be OK and the import command's own result
        // must be OK, so a job that ran cleanly but produced a failed import result is
        // unsuccessful.
        return status.getType() == JobStatusType.STATUS_TYPE_OK && getImportResult().getStatus() == Status.OK;
    }

}
