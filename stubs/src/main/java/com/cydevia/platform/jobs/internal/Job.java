// Stand-in for the host platform's job: runs its child jobs and then its unit on the manager's threads, and reports state, status and log.
package com.cydevia.platform.jobs.internal;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobResource;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.service.JobStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.Subject;

public class Job implements IJob {

    private final String id;
    private final IJobUnit unit;
    private final JobManager manager;
    private final Job parent;
    private final List<IJob> children = new CopyOnWriteArrayList<>();
    private final List<IJobStateListener> listeners = new CopyOnWriteArrayList<>();
    private final List<IJobResource> resources = new CopyOnWriteArrayList<>();
    private final JobLogger logger;
    private final CountDownLatch done = new CountDownLatch(1);
    private final Date creationTime = new Date();
    private volatile JobState state = JobState.STATE_ACTIVATING;
    private volatile IJobStatus status;
    private volatile Date startTime;
    private volatile Date finishTime;
    private volatile String currentTaskName;
    private volatile boolean scheduled;
    private final Monitor monitor = new Monitor();
    private final Subject subject;

    Job(String id, IJobUnit unit, JobManager manager, Job parent, Subject subject) {
        this.id = id;
        this.subject = subject;
        this.unit = unit;
        this.manager = manager;
        this.parent = parent;
        this.logger = new JobLogger("job." + unit.getName(),
                new File(new File(System.getProperty("alm.data", "data"), "jobs"), id + File.separator + "log.txt"), parent == null ? null : parent.logger);
    }

    /** The subject of the user who spawned the job, or null. */
    Subject getSubject() {
        return subject;
    }

    public ILogger getLogger() {
        return logger;
    }

    void addChild(Job child) {
        children.add(child);
    }

    void setState(JobState newState) {
        state = newState;
        for (IJobStateListener l : listeners) {
            try {
                l.stateChanged(this, newState);
            } catch (RuntimeException e) {
                logger.error("Job state listener failed", e);
            }
        }
        if (newState == JobState.STATE_FINISHED || newState == JobState.STATE_ABORTED) {
            done.countDown();
        }
    }

    void abort(IJobStatus abortStatus) {
        status = abortStatus;
        finishTime = new Date();
        setState(JobState.STATE_ABORTED);
    }

    /** Runs the child jobs (spawned under this one, e.g. by its unit's activate) and then, when they all finished OK, the unit (in the calling thread). */
    void runNow() {
        if (monitor.isCanceled()) {
            abort(new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED, "Cancelled before start", null));
            return;
        }
        startTime = new Date();
        setState(JobState.STATE_RUNNING);
        IJobStatus result = null;
        for (IJob child : children) {
            Job c = (Job) child;
            if (result == null) {
                c.runNow();
                IJobStatus cs = c.getStatus();
                if (cs != null && cs.getType() != IJobStatus.JobStatusType.STATUS_TYPE_OK) {
                    result = cs;
                }
            } else {
                c.abort(new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED, "An earlier job did not finish OK", null));
            }
        }
        if (result == null) {
            try {
                result = unit.run(monitor);
                if (result == null) {
                    result = new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_OK, null, null);
                }
            } catch (Throwable e) {
                logger.error("Job failed", e);
                result = new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, e.getMessage(), e);
            }
        }
        status = result;
        finishTime = new Date();
        logger.info("Job finished: " + result);
        setState(JobState.STATE_FINISHED);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return unit.getName();
    }

    @Override
    public IJobUnit getJobUnit() {
        return unit;
    }

    @Override
    public IJobManager getJobManager() {
        return manager;
    }

    @Override
    public JobState getState() {
        return state;
    }

    @Override
    public IJobStatus getStatus() {
        return status;
    }

    @Override
    public IJob getParent() {
        return parent;
    }

    @Override
    public List<IJob> getChildren() {
        return Collections.unmodifiableList(new ArrayList<>(children));
    }

    /** A child job runs with its parent; scheduling it alone does nothing. */
    @Override
    public synchronized void schedule() {
        if (scheduled || parent != null) {
            return;
        }
        scheduled = true;
        setState(JobState.STATE_WAITING);
        manager.execute(this);
    }

    @Override
    public void cancel() {
        monitor.setCanceled(true);
        for (IJob child : children) {
            child.cancel();
        }
    }

    @Override
    public void join() throws InterruptedException {
        done.await();
    }

    @Override
    public void addJobStateListener(IJobStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeJobStateListener(IJobStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addResource(IJobResource resource) {
        resources.add(resource);
    }

    List<IJobResource> getResources() {
        return resources;
    }

    @Override
    public long getCreationTime() {
        return creationTime == null ? 0 : creationTime.getTime();
    }

    @Override
    public long getStartTime() {
        return startTime == null ? 0 : startTime.getTime();
    }

    @Override
    public long getFinishTime() {
        return finishTime == null ? 0 : finishTime.getTime();
    }

    @Override
    public String getCurrentTaskName() {
        return currentTaskName;
    }

    @Override
    public int getWorkLength() {
        return unit.getWorkLength();
    }

    private final class Monitor implements IProgressMonitor {
        private volatile boolean canceled;

        @Override
        public void beginTask(String name, int totalWork) {
            currentTaskName = name;
        }

        @Override
        public void done() {
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setCanceled(boolean value) {
            canceled = value;
        }

        @Override
        public void setTaskName(String name) {
            currentTaskName = name;
        }

        @Override
        public void subTask(String name) {
            currentTaskName = name;
        }

        @Override
        public void worked(int work) {
        }
    }
}
