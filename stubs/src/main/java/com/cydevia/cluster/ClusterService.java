// Stand-in for the host's cluster service: this server always runs as a single node.
package com.cydevia.cluster;

import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.cluster.messages.ClusterMessageService;

public class ClusterService {

    private final ClusterMessageService messages = new ClusterMessageService();
    private final ClusterInfo info = new ClusterInfo("local");

    public boolean isCluster() {
        return false;
    }

    public ClusterMessageService messages() {
        return messages;
    }

    public ClusterInfo info() {
        return info;
    }
}
