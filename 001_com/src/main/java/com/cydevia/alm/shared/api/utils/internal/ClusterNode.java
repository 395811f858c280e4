/*
 * GWT-serializable view of one cluster node as a cluster id and a node id.
 */
package com.cydevia.alm.shared.api.utils.internal;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;

public interface ClusterNode extends IsSerializable {
    @NotNull String getClusterId();

    @NotNull String getNodeId();
}
