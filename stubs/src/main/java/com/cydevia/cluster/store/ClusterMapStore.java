// Stand-in for the host's map shared by the nodes of a cluster; on this single node it is a map in memory.
package com.cydevia.cluster.store;

import java.util.concurrent.ConcurrentHashMap;

public class ClusterMapStore<V> extends ConcurrentHashMap<String, V> {

    private static final long serialVersionUID = 1L;
}
