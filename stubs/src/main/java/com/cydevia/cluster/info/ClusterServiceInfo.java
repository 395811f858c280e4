// Stand-in for the host cluster service's information: the cluster this server belongs to, its nodes and the settings
// shared by the servers of the cluster. This server runs alone.
package com.cydevia.cluster.info;

import com.cydevia.core.config.Configuration;

import java.util.Collections;
import java.util.List;

public class ClusterServiceInfo {

    /** The coordinator's knowledge of all clusters. */
    public class CoordinatorInfo {

        /** The clusters (active ones only, or all): the one of this server. */
        public List<ClusterInfo> getClusters(boolean activeOnly) {
            return Collections.singletonList(cluster);
        }
    }

    private final ClusterInfo cluster;

    public ClusterServiceInfo(String clusterId) {
        this.cluster = new ClusterInfo(clusterId);
    }

    /** The cluster this node belongs to. */
    public ClusterInfo getCluster() {
        return cluster;
    }

    public CoordinatorInfo coordinatorInfo() {
        return new CoordinatorInfo();
    }

    /** The nodes running now: this server alone, as node "local" of the cluster. */
    public List<ClusterNode> getActiveNodes() {
        return Collections.singletonList(new ClusterNode(cluster.getId(), "local"));
    }

    /** The node this server runs as: node "local" of the cluster. */
    public ClusterNode getThisNode() {
        return getActiveNodes().get(0);
    }

    /** A setting the servers of the cluster share: "base.url" is this server's base URL without the closing slash; null for others. */
    public String getMultiInstanceProperty(String name) {
        if ("base.url".equals(name)) {
            String url = Configuration.getInstance().getBaseURL().toString();
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
        return null;
    }
}
