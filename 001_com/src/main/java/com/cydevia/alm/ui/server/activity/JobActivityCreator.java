/*
 * Listens for job state changes and passes the relevant ones to JobActivitySource. The constructor
 * registers that source with the activity stream service. When the platform is initialized and
 * running as a cluster, it also creates a cluster map store at the job-state-listener location.
 * stateChanged acts only after the status file reports "Started OK", and only for running,
 * finished or aborted states. canProcess then uses tryPut on a key made of the job id and state
 * name, so that in a cluster only the node whose put succeeds publishes the activity.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.core.boot.StatusFile;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.subterra.base.location.ILocation;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

public class JobActivityCreator implements IJobStateListener {

    private final JobActivitySource source;

    /**
     * Null unless the node runs in a cluster; canProcess reads it only under that same condition.
     */
    private ClusterMapStore<String> handledJobStates;
    private ClusterService clusterService;

    @Inject
    public JobActivityCreator(JobActivitySource source, IActivityStreamService activityService) {
        this.source = source;
        activityService.registerSource(source);
        if (PlatformContext.isInitialized()) {
            clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
        }
        if (clusterService != null && clusterService.isCluster()) {
            String clusterId = clusterService.info().getCluster().getId();
            ILocation jobsPath = clusterService.location().cluster(clusterId).jobStateListener();
            handledJobStates = clusterService.store().createMapStore(jobsPath);
            handledJobStates.setAutoCleanupEntries(5, 4, TimeUnit.MINUTES);
        }
    }

    private boolean canProcess(@NotNull IJob job, @NotNull JobState state) {
        if (clusterService != null && clusterService.isCluster()) {
            // tryPut succeeds for the first caller of a given job and state key, so later state
            // notifications of the same job and state are dropped on every node.
            if (handledJobStates.tryPut(job.getId() + "_" + state.getName(), null)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void stateChanged(IJob job, JobState state) {
        // Notifications that arrive before the server reports "Started OK" are ignored, whatever
        // their state.
        if ("Started OK".equals(StatusFile.getInstance().getStatus())
                && (JobState.STATE_ABORTED.equals(state) || JobState.STATE_FINISHED.equals(state) || JobState.STATE_RUNNING.equals(state))) {
            if (canProcess(job, state)) {
                this.source.process(job, state);
            }
        }
    }

}
