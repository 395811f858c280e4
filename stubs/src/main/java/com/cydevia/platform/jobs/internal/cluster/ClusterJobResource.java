// Stand-in for the host's named job resource shared across the cluster: two jobs holding the same name conflict.
package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.platform.jobs.IJobResource;

public class ClusterJobResource implements IJobResource {

    private final String name;

    public ClusterJobResource(String name) {
        this.name = name;
    }

    @Override
    public boolean isConflicting(IJobResource resource) {
        return resource instanceof ClusterJobResource && name.equals(((ClusterJobResource) resource).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
