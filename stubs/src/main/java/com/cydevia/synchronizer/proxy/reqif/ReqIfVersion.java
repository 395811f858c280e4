// Stand-in for the host synchronizer's version of the ReqIF (RIF) format.
package com.cydevia.synchronizer.proxy.reqif;

public enum ReqIfVersion {
    reqif("ReqIF 1.0"), rif12("RIF 1.2"), rif11a("RIF 1.1a");

    private final String label;

    ReqIfVersion(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
