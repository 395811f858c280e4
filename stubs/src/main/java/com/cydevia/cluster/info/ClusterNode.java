// Stand-in for the host's node of the server cluster.
package com.cydevia.cluster.info;

public class ClusterNode {

    private final String clusterId;
    private final String nodeId;

    public ClusterNode(String clusterId, String nodeId) {
        this.clusterId = clusterId;
        this.nodeId = nodeId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getNodeId() {
        return nodeId;
    }

    /** The node's id within its cluster: cluster id and node id. */
    public String getFullId() {
        return clusterId + "." + nodeId;
    }
}
