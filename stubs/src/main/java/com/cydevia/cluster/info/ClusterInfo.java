// Stand-in for the host cluster's description of one cluster of servers: its id, label, server URL, description and icon.
package com.cydevia.cluster.info;

import com.cydevia.core.config.Configuration;

public class ClusterInfo {

    private final String id;

    public ClusterInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The name shown for the cluster: its id. */
    public String getLabel() {
        return id;
    }

    /** The address of the cluster's server: this server's base URL (alm.baseURL). */
    public String getCydeviaUrl() {
        return Configuration.getInstance().getBaseURL().toString();
    }

    /** The stand-in's cluster is configured without a description. */
    public String getDescription() {
        return null;
    }

    /** The stand-in's cluster is configured without an icon. */
    public String getIcon() {
        return null;
    }
}
