// Stand-in for the host platform's job (a spawned job unit with state, status and log).
package com.cydevia.platform.jobs;

import java.util.Date;
import java.util.List;

public interface IJob {

    String getId();

    String getName();

    IJobUnit getJobUnit();

    IJobManager getJobManager();

    JobState getState();

    /** Null until the job has finished or was aborted. */
    IJobStatus getStatus();

    IJob getParent();

    List<IJob> getChildren();

    /** Starts the job in the background. */
    void schedule();

    void cancel();

    /** Waits until the job has finished or was aborted. */
    void join() throws InterruptedException;

    void addJobStateListener(IJobStateListener listener);

    void removeJobStateListener(IJobStateListener listener);

    void addResource(IJobResource resource);

    /** Milliseconds since 1970. */
    long getCreationTime();

    /** Milliseconds since 1970; 0 while not yet reached. */
    long getStartTime();

    /** Milliseconds since 1970; 0 while not yet reached. */
    long getFinishTime();

    String getCurrentTaskName();

    int getWorkLength();

    /** The share of the work done, from 0 to 1; the stand-in counts no work units, so 1 once finished and 0 before. */
    default float getCompletness() {
        return getFinishTime() != 0 ? 1f : 0f;
    }

    /** The id of the cluster node the job runs on: this server runs alone, as node "local". */
    default String getNodeId() {
        return new com.cydevia.cluster.info.ClusterServiceInfo("local").getThisNode().getNodeId();
    }
}
