// Stand-in for the host platform's job manager: spawns and activates jobs, keeps them by id and runs scheduled ones on a thread pool.
package com.cydevia.platform.jobs.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.spi.service.JobStatus;
import com.cydevia.platform.security.ISecurityService;

import java.security.PrivilegedAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;

public class JobManager implements IJobManager {

    private final Map<String, IJob> jobs = new ConcurrentHashMap<>();
    private final List<IJobStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final AtomicLong counter = new AtomicLong();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job-" + counter.get());
        t.setDaemon(true);
        return t;
    });

    @Override
    public IJob spawnJob(IJobUnit unit, IJob parent) throws GenericJobException {
        String id = "job_" + System.currentTimeMillis() + "_" + counter.incrementAndGet();
        Job job = new Job(id, unit, this, (Job) parent, currentSubject());
        unit.setJob(job);
        unit.setLogger(job.getLogger());
        for (IJobStateListener listener : stateListeners) {
            job.addJobStateListener(listener);
        }
        jobs.put(id, job);
        if (parent != null) {
            ((Job) parent).addChild(job);
        }
        try {
            unit.activate();
        } catch (GenericJobException | RuntimeException e) {
            job.abort(new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, e.getMessage(), e));
            throw e;
        }
        return job;
    }

    /** Stand-in only: the listener hears the state changes of every job spawned from now on. */
    public void registerJobStateListener(IJobStateListener listener) {
        stateListeners.add(listener);
    }

    /** Runs the job in a pool thread as the user who spawned it (where a security service is registered). */
    void execute(Job job) {
        final Subject subject = job.getSubject();
        executor.execute(() -> {
            if (subject == null) {
                job.runNow();
            } else {
                PlatformContext.getPlatform().lookupService(ISecurityService.class).doAsUser(subject, (PrivilegedAction<Void>) () -> {
                    job.runNow();
                    return null;
                });
            }
        });
    }

    private static Subject currentSubject() {
        try {
            return PlatformContext.getPlatform().lookupService(ISecurityService.class).getCurrentSubject();
        } catch (IllegalStateException e) {
            return null; // no security service registered
        }
    }

    @Override
    public IJob getJob(String id) {
        return jobs.get(id);
    }

    @Override
    public Collection<IJob> getJobs() {
        return new ArrayList<>(jobs.values());
    }

    @Override
    public List<IJob> getRootJobs() {
        List<IJob> result = new ArrayList<>();
        for (IJob job : jobs.values()) {
            if (job.getParent() == null) {
                result.add(job);
            }
        }
        return result;
    }

    @Override
    public void removeFinishedRootJob(IJob job) {
        if (job.getParent() != null) {
            throw new IllegalArgumentException("Not a root job: " + job.getId());
        }
        if (job.getState() != com.cydevia.platform.jobs.JobState.STATE_FINISHED && job.getState() != com.cydevia.platform.jobs.JobState.STATE_ABORTED) {
            throw new IllegalArgumentException("Job is not finished: " + job.getId());
        }
        jobs.remove(job.getId());
    }
}
