// Stand-in for the host synchronizer's ReqIF document (one file of a package) and its specifications.
package com.cydevia.synchronizer.proxy.reqif.model;

import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;

import java.util.List;

public class ReqIfDocument {

    private final String name;
    private final ReqIfVersion version;
    private final boolean supported;
    private final List<ReqIfSpecification> specifications;

    public ReqIfDocument(String name, ReqIfVersion version, boolean supported, List<ReqIfSpecification> specifications) {
        this.name = name;
        this.version = version;
        this.supported = supported;
        this.specifications = specifications;
    }

    public String getName() {
        return name;
    }

    public ReqIfVersion getVersion() {
        return version;
    }

    /** Whether the document can be exchanged. */
    public boolean isSupported() {
        return supported;
    }

    public List<ReqIfSpecification> getSpecifications() {
        return specifications;
    }
}
