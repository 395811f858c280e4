// Stand-in for the host platform's job manager: spawns and activates jobs, keeps them by id and runs scheduled ones on a thread pool.
package com.cydevia.platform.jobs.internal;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.spi.service.JobStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class JobManager implements IJobManager {

    private final Map<String, IJob> jobs = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job-" + counter.get());
        t.setDaemon(true);
        return t;
    });

    @Override
    public IJob spawnJob(IJobUnit unit, IJob parent) throws GenericJobException {
        String id = "job_" + System.currentTimeMillis() + "_" + counter.incrementAndGet();
        Job job = new Job(id, unit, this, (Job) parent);
        unit.setJob(job);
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

    void execute(Job job) {
        executor.execute(job::runNow);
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
}
