/*
 * Creates build activities from persistence events. On construction it registers its
 * BuildActivitySource with the activity stream service. On a cluster it also sets up a
 * cluster-wide map store for deduplication. For each created and then each modified IBuild in an
 * event, it forms the key build stamp + "_" + status type name. It calls source.process only if
 * canProcess accepts that key. Off a cluster, acceptance uses a local list of the last 20 keys. An
 * exception for one build is logged and the remaining objects are still handled.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Persistence listener that creates activities for created and modified builds.
 */
public class BuildActivityCreator extends ActivityPersistenceListener {

    private static final Logger log = Logger.getLogger(BuildActivityCreator.class);

    private final BuildActivitySource source;

    /**
     * Set only when running on a cluster; otherwise it stays null and the local list is used.
     */
    private ClusterMapStore<String> processedCluster;
    
    /**
     * Stays null when the platform is not initialized, and isCluster then returns false.
     */
    private ClusterService clusterService;

    /**
     * Holds the most recent keys in arrival order, at most 20.
     */
    private final LinkedList processed = new LinkedList();

    @Inject
    public BuildActivityCreator(final BuildActivitySource source, final IActivityStreamService activityService) {
        this.source = source;
        activityService.registerSource(this.source);
        if (PlatformContext.isInitialized()) {
            // The cluster service is looked up once here instead of during each event.
            clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
        }
        if (isCluster()) {
            // processedCluster is only used on the cluster
            final String clusterId = this.clusterService.info().getCluster().getId();
            // The map store lives at the builds-activities location under this node's cluster ID.
            final ILocation zkpath = this.clusterService.location().cluster(clusterId).buildsActivities();
            this.processedCluster = clusterService.store().createMapStore(zkpath);
            // Entries in the store are set to be cleaned up automatically, with timings given in
            // minutes.
            this.processedCluster.setAutoCleanupEntries(5, 9, TimeUnit.MINUTES);
        }
    }

    @Override
    protected void handleEventInternal(final IPersistenceEvent event) {
        // Created objects are handled before modified ones, and isCreated tells the source which
        // of the two lists each build came from.
        handleEventObjects(event.getCreated(), true);
        handleEventObjects(event.getModified(), false);
    }

    private boolean isCluster() {
        if (this.clusterService != null && this.clusterService.isCluster()) {
            return true;
        }
        return false;
    }

    // Tracks recently processed keys to avoid creating duplicate activities.
    private boolean canProcess(@NotNull final String buildStamp) {
        // Do not allow to create activity if same is already created very recently
        if (isCluster()) {
            // On a cluster the store's tryPut decides. A false result, or a store that was never
            // created, means the build is not processed.
            if (processedCluster != null && processedCluster.tryPut(buildStamp, null)) {
                return true;
            }
            return false;
        }

        // Example: with 20 keys held, a new 21st key is appended and the oldest one is dropped.
        // The dropped key would then be accepted again if it came back.
        final boolean alreadyProcessed = this.processed.contains(buildStamp);
        if (!alreadyProcessed) {
            this.processed.addLast(buildStamp);
            if (this.processed.size() > 20) {
                this.processed.removeFirst();
            }
        }
        return !alreadyProcessed;
    }

    private void handleEventObjects(final IPObjectList objects, final boolean isCreated) {
        for (final Iterator iter = objects.iterator(); iter.hasNext();) {
            final IPObject obj = (IPObject) iter.next();
            if (obj instanceof IBuild) {
                try {
                    final IBuild modified = (IBuild) obj;
                    // Example: stamp "b42" with status type name "s" gives the key "b42_s". A
                    // later status change yields a new key, so the same build can produce another
                    // activity.
                    if (canProcess(modified.getBuildStamp() + "_" + modified.getBuildStatus().getType().getName())) {
                        this.source.process(modified, isCreated);
                    }
                } catch (final Exception ex) {
                    log.error("Error while creating activity", ex);
                }
            }
        }
    }

}
