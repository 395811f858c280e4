/*
 * Issues test-run ids built from the current time at minute resolution, adding a "_n" suffix when
 * several ids are requested within one minute. Per-minute counts live in a cluster map store with
 * automatic entry cleanup when a cluster service reports a cluster, otherwise in a local map
 * capped at twenty minutes' worth of entries. Each lookup and update happens under the lock from
 * TestRunsCounterLock, cluster-wide or local to match the store.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.subterra.base.location.ILocation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunsCounter {
    /**
     * SimpleDateFormat keeps internal state, but format is called only while the counter lock is
     * held.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyMMdd-HHmm");
    private final Map<String, Integer> counters;

    @NotNull
    private TestRunsCounterLock testRunsCounterLock;

    public TestRunsCounter(@Nullable ClusterService clusterService) {
        testRunsCounterLock = new TestRunsCounterLock(clusterService);
        if (clusterService != null && clusterService.isCluster()) {
            String clusterId = clusterService.info().getCluster().getId();
            ILocation path = clusterService.location().cluster(clusterId).testRunsCounter();
            ClusterMapStore<Integer> createMapStore = clusterService.store().<Integer> createMapStore(path);
            createMapStore.setAutoCleanupEntries(60L, 20L, TimeUnit.MINUTES);
            counters = createMapStore;
        } else {
            counters = new MaxSizeHashMap<String, Integer>(20);
        }
    }

    @NotNull
    public String getId() {
        testRunsCounterLock.get().lock();
        try {
            String generatedId = dateFormat.format(new Date());
            // The first call in a minute stores 1 and returns the bare timestamp; the second
            // raises the count to 2 and returns the timestamp with "_2", the third with "_3".
            if (counters.containsKey(generatedId)) {
                Integer counter = counters.get(generatedId);
                counter++;
                counters.put(generatedId, counter);
                return generatedId + "_" + counter;
            } else {
                counters.put(generatedId, 1);
                return generatedId;
            }
        } finally {
            // Unlocking in finally keeps the lock from staying held if formatting or the store
            // throws.
            testRunsCounterLock.get().unlock();
        }
    }

    public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;

        private final int maxSize;

        public MaxSizeHashMap(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // LinkedHashMap calls this after each insert, so the eldest minute is dropped when a
            // 21st distinct minute is added.
            if (size() > maxSize) {
                return true;
            } else {
                return false;
            }
        }
    }
}
