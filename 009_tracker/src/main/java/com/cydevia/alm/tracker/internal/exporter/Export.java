/*
 * Exposes an export job unit as an export, delegating author, job, id and results to it. Finished
 * and successful states are derived from the job's state and status. getResult and isSuccessful
 * both require the job to have finished first and throw IllegalStateException otherwise.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.exporter.IExport;
import com.cydevia.alm.tracker.exporter.IExportCommand;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.JobState;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class Export implements IExport {
    @NotNull
    private final IExportJobUnit jobUnit;

    public Export(@NotNull IExportJobUnit jobUnit) {
        this.jobUnit = jobUnit;
    }

    @Override
    public IUser getAuthor() {
        return jobUnit.getAuthor();
    }

    @Override
    public String getExportId() {
        // The export id is the job's id, so the job must exist when this is called.
        return jobUnit.getJob().getId();
    }

    @Override
    public IJob getJob() {
        return jobUnit.getJob();
    }

    @Override
    public InputStream getResult() {
        if (!isFinished()) {
            throw new IllegalStateException("Export is not finished yet");
        }
        return jobUnit.getResult();
    }

    @Override
    public IExportCommand.IExportResult getExportResult() {
        return jobUnit.getExportResult();
    }

    @Override
    public boolean isFinished() {
        IJob job = getJob();
        // An aborted job also counts as finished; a missing job counts as not finished.
        if (job != null && (job.getState() == JobState.STATE_ABORTED || job.getState() == JobState.STATE_FINISHED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSuccessful() {
        if (!isFinished()) {
            throw new IllegalStateException("Export is not finished yet");
        }
        // Success needs a non-null status of type OK, so a finished job without a status reports
        // failure.
        if (getJob().getStatus() == null) {
            return false;
        } else if (getJob().getStatus().getType() == IJobStatus.JobStatusType.STATUS_TYPE_OK) {
            return true;
        } else {
            return false;
        }
    }
}
