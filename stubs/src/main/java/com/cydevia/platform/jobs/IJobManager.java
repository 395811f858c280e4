// Stand-in for the host platform's job manager: spawns jobs for job units and keeps them by id.
package com.cydevia.platform.jobs;

import java.util.Collection;
import java.util.List;

public interface IJobManager {

    /** Creates a job for the unit and activates the unit; the job runs once scheduled (with its parent, if given). */
    IJob spawnJob(IJobUnit unit, IJob parent) throws GenericJobException;

    IJob getJob(String id);

    Collection<IJob> getJobs();

    List<IJob> getRootJobs();

    /** Forgets a root job that has finished or was aborted. */
    void removeFinishedRootJob(IJob job);
}
