// Stand-in for the host's cluster-wide locks: one lock per location, held in memory on this single node.
package com.cydevia.cluster.locks;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClusterLocks {

    private final Map<ILocation, ReadWriteLock> readWriteLocks = new ConcurrentHashMap<>();
    private final Map<ILocation, Lock> exclusiveLocks = new ConcurrentHashMap<>();

    /** The read/write lock of the location; the same lock for the same location. */
    public ReadWriteLock newReadWriteLock(ILocation location) {
        return readWriteLocks.computeIfAbsent(location, l -> new ReentrantReadWriteLock());
    }

    /** The exclusive lock of the location; the same lock for the same location. */
    public Lock newExclusiveLock(ILocation location) {
        return exclusiveLocks.computeIfAbsent(location, l -> new ReentrantLock());
    }
}
