// Stand-in for the host platform's base job unit: name, creator, scope, work folder, logger and status helpers.
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.internal.JobLogger;
import com.cydevia.platform.jobs.spi.service.JobStatus;

import java.io.File;

public abstract class AbstractJobUnit implements IJobUnit {

    private final String name;
    private final IJobUnitFactory creator;
    private IContext scope;
    private File workDir;
    private IJob job;
    private ILogger logger;

    protected AbstractJobUnit(String name, IJobUnitFactory creator) {
        this.name = name;
        this.creator = creator;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IJobUnitFactory getCreator() {
        return creator;
    }

    @Override
    public void activate() throws GenericJobException {
    }

    @Override
    public IJobStatus run(IProgressMonitor progress) {
        return runInternal(progress);
    }

    protected abstract IJobStatus runInternal(IProgressMonitor progress);

    @Override
    public int getWorkLength() {
        return 1;
    }

    @Override
    public IContext getScope() {
        return scope;
    }

    @Override
    public void setScope(IContext scope) {
        this.scope = scope;
    }

    /** Unless set, a folder of the job below <alm.data>/jobs. */
    public File getWorkDir() {
        if (workDir == null) {
            String id = job != null ? job.getId() : Integer.toHexString(System.identityHashCode(this));
            workDir = new File(new File(System.getProperty("alm.data", "data"), "jobs"), id + File.separator + "work");
            workDir.mkdirs();
        }
        return workDir;
    }

    @Override
    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /** The job's log, or (before the unit has a job) a log that only passes the events to log4j. */
    @Override
    public synchronized ILogger getLogger() {
        if (logger == null) {
            logger = new JobLogger(getClass().getName(), null);
        }
        return logger;
    }

    @Override
    public synchronized void setLogger(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public IJob getJob() {
        return job;
    }

    @Override
    public void setJob(IJob job) {
        this.job = job;
    }

    protected IJobStatus getStatusOK(String message) {
        return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_OK, message, null);
    }

    protected IJobStatus getStatusFailed(String message, Throwable error) {
        return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, message, error);
    }

    protected IJobStatus getStatusCancelled(String message) {
        return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED, message, null);
    }
}
