// Stand-in for the host's cluster store: one shared map per location, kept in memory on this single node.
package com.cydevia.cluster.store;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterStore {

    private final Map<ILocation, ClusterMapStore<?>> stores = new ConcurrentHashMap<>();

    /** The map at the location; the same map for the same location. */
    @SuppressWarnings("unchecked")
    public <V> ClusterMapStore<V> createMapStore(ILocation location) {
        return (ClusterMapStore<V>) stores.computeIfAbsent(location, l -> new ClusterMapStore<V>());
    }
}
