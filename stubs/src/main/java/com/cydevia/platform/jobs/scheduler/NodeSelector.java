// Stand-in for the host job scheduler's choice of the cluster node(s) a job runs on.
package com.cydevia.platform.jobs.scheduler;

public final class NodeSelector {

    public static final NodeSelector ANY_NODE = new NodeSelector(null);

    private final String nodeId;

    private NodeSelector(String nodeId) {
        this.nodeId = nodeId;
    }

    public static NodeSelector forNode(String nodeId) {
        return new NodeSelector(nodeId);
    }

    /** Null for any node. */
    public String getNodeId() {
        return nodeId;
    }

    /** Every node of the cluster. */
    public static final NodeSelector ALL_NODES = allNodes();

    private boolean allNodes;

    private static NodeSelector allNodes() {
        NodeSelector selector = new NodeSelector(null);
        selector.allNodes = true;
        return selector;
    }

    public boolean isAllNodes() {
        return allNodes;
    }

    /** The selector as text: "all", "any" or the node's id. */
    public String toStringValue() {
        return allNodes ? "all" : nodeId == null ? "any" : nodeId;
    }
}
