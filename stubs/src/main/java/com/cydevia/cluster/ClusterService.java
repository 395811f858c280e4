// Stand-in for the host's cluster service: this server always runs as a single node.
package com.cydevia.cluster;

import com.cydevia.cluster.info.ClusterServiceInfo;
import com.cydevia.cluster.messages.ClusterMessageService;
import com.cydevia.cluster.location.ClusterLocations;
import com.cydevia.cluster.locks.ClusterLocks;
import com.cydevia.cluster.store.ClusterStore;

public class ClusterService {

    private final ClusterMessageService messages = new ClusterMessageService();
    private final ClusterServiceInfo info = new ClusterServiceInfo("local");

    public boolean isCluster() {
        return false;
    }

    /** Whether several servers share the repository; this one runs alone. */
    public boolean isMultiInstance() {
        return false;
    }

    public ClusterMessageService messages() {
        return messages;
    }

    public ClusterServiceInfo info() {
        return info;
    }

    private final ClusterLocations locations = new ClusterLocations();
    private final ClusterLocks locks = new ClusterLocks();
    private final ClusterStore store = new ClusterStore();

    public ClusterLocations location() {
        return locations;
    }

    public ClusterLocks locks() {
        return locks;
    }

    public ClusterStore store() {
        return store;
    }
}
