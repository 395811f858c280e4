// Stand-in for the host cluster's description of the cluster this node belongs to.
package com.cydevia.cluster.info;

public class ClusterInfo {

    private final Cluster cluster;

    public ClusterInfo(String clusterId) {
        this.cluster = new Cluster(clusterId);
    }

    public Cluster getCluster() {
        return cluster;
    }

    /** The cluster this node belongs to. */
    public static class Cluster {

        private final String id;

        public Cluster(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
