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

        /** The name shown for the cluster: its id. */
        public String getLabel() {
            return id;
        }
    }

    /** The nodes running now: this server alone, as node "local" of the cluster. */
    public java.util.List<ClusterNode> getActiveNodes() {
        return java.util.Collections.singletonList(new ClusterNode(cluster.getId(), "local"));
    }

    /** The node this server runs as: node "local" of the cluster. */
    public ClusterNode getThisNode() {
        return getActiveNodes().get(0);
    }
}
