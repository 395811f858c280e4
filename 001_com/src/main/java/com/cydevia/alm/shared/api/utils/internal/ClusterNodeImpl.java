/*
 * Plain value holder for ClusterNode: the two-argument constructor stores both ids, and the
 * getters return them unchanged.
 */
package com.cydevia.alm.shared.api.utils.internal;

import org.jetbrains.annotations.NotNull;

public class ClusterNodeImpl implements ClusterNode {
    private String clusterId;
    private String nodeId;

    /**
     * Both ids stay null until GWT deserialization fills the fields.
     */
    public ClusterNodeImpl() {
        // empty constructor for gwt serialization
    }

    public ClusterNodeImpl(@NotNull String clusterId, @NotNull String nodeId) {
        this.clusterId = clusterId;
        this.nodeId = nodeId;
    }

    @Override
    public @NotNull String getClusterId() {
        return this.clusterId;
    }

    @Override
    public @NotNull String getNodeId() {
        return this.nodeId;
    }
}
