// Stand-in for the host's map shared by the nodes of a cluster; on this single node it is a map in memory.
package com.cydevia.cluster.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ClusterMapStore<V> extends ConcurrentHashMap<String, V> {

    private static final long serialVersionUID = 1L;

    private final Map<String, Long> putTimes = new ConcurrentHashMap<>();
    private volatile long maxAgeMillis = -1;
    private volatile long cleanupIntervalMillis;
    private volatile long lastCleanup;

    /** Entries are dropped once they are older than maxAge (since their last put), looked for at most every interval. */
    public void setAutoCleanupEntries(long maxAge, long interval, TimeUnit unit) {
        this.maxAgeMillis = unit.toMillis(maxAge);
        this.cleanupIntervalMillis = unit.toMillis(interval);
    }

    @Override
    public V put(String key, V value) {
        long now = System.currentTimeMillis();
        if (maxAgeMillis >= 0 && now - lastCleanup >= cleanupIntervalMillis) {
            lastCleanup = now;
            for (Map.Entry<String, Long> e : putTimes.entrySet()) {
                if (now - e.getValue() > maxAgeMillis) {
                    putTimes.remove(e.getKey());
                    super.remove(e.getKey());
                }
            }
        }
        putTimes.put(key, now);
        return super.put(key, value);
    }

    /** Puts the entry only where the key is not there yet (the value may be null: then the key alone is kept); true where it was put. */
    public synchronized boolean tryPut(String key, V value) {
        if (containsKey(key) || putTimes.containsKey(key)) {
            return false;
        }
        if (value != null) {
            put(key, value);
        } else {
            putTimes.put(key, System.currentTimeMillis());
        }
        return true;
    }
}
