/*
 * Provides the lock used by TestRunsCounter: an exclusive cluster lock at the cluster's
 * counter-lock location when the cluster service reports a cluster, otherwise a local
 * ReentrantLock.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.cluster.ClusterService;
import com.cydevia.subterra.base.location.ILocation;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TestRunsCounterLock {
    private final Lock lock;

    public TestRunsCounterLock(ClusterService clusterService) {
        if (clusterService != null && clusterService.isCluster()) {
            String clusterId = clusterService.info().getCluster().getId();
            ILocation lockPath = clusterService.location().cluster(clusterId).testRunsCounterLock();
            this.lock = clusterService.locks().newExclusiveLock(lockPath);
        } else {
            this.lock = new ReentrantLock();
        }
    }

    public Lock get() {
        // Returns the one instance made in the constructor, so lock and unlock in getId act on the
        // same lock.
        return this.lock;
    }
}
