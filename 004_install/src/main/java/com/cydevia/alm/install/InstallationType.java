/*
 * Lists the installation kinds, each with a display label returned by toString and two flags
 * telling whether it has a local license and a repository. Only the cluster and instance nodes
 * lack a local license, and only the coordinator lacks a repository.
 */
package com.cydevia.alm.install;

import org.jetbrains.annotations.NotNull;

public enum InstallationType {
    COORDINATOR("coordinator", true, false),
    CLUSTER_NODE("cluster node", false, true),
    INSTANCE_NODE("instance", false, true),
    CONTROLLER("controller (pre-2014 multi-instance)", true, true),
    STANDALONE("standalone", true, true);

    private boolean hasLocalLicense;
    private boolean hasRepository;
    @NotNull
    private final String label;

    private InstallationType(@NotNull String label,
                             boolean hasLocalLicense, boolean hasRepository) {
        this.label = label;
        this.hasLocalLicense = hasLocalLicense;
        this.hasRepository = hasRepository;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean hasLocalLicense() {
        return hasLocalLicense;
    }

    public boolean hasRepository() {
        return hasRepository;
    }
}
