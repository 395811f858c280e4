// Stand-in for the host platform's licence kinds.
package com.cydevia.platform.internal;

public enum LicenseType {
    NONE;

    /** The kind's id, e.g. "none". */
    public String getId() {
        return name().toLowerCase();
    }

    /** The name shown for the kind, e.g. "None". */
    public String getName() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
