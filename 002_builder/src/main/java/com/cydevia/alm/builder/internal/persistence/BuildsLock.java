/*
 * Wraps a read-write lock for builds. In a cluster it asks the cluster service for a lock at the
 * cluster's builds-lock location; otherwise it uses a local ReentrantReadWriteLock. Both the read
 * and write views are handed straight through.
 */
package com.cydevia.alm.builder.internal.persistence;

import com.cydevia.cluster.ClusterService;
import com.cydevia.subterra.base.location.ILocation;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BuildsLock implements ReadWriteLock {
    private final ReadWriteLock readWriteLock;

    public BuildsLock(ClusterService clusterService) {
        // The choice is made once in the constructor, and the final field keeps the same lock for
        // the life of the object.
        if (clusterService.isCluster()) {
            String clusterId = clusterService.info().getCluster().getId();
            ILocation lockPath = clusterService.location().cluster(clusterId).buildsLock();
            readWriteLock = clusterService.locks().newReadWriteLock(lockPath);
        } else {
            readWriteLock = new ReentrantReadWriteLock();
        }
    }

    @Override
    public Lock readLock() {
        return readWriteLock.readLock();
    }

    @Override
    public Lock writeLock() {
        return readWriteLock.writeLock();
    }
}
