// Stand-in for the host platform's licence kinds: a user licence, or (subclasses) a licence of a group or an add-on.
package com.cydevia.platform.internal;

public class LicenseType {

    public static final LicenseType NONE = new LicenseType("none", "None");

    private final String id;
    private final String name;

    protected LicenseType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The plain licence kinds. */
    public static LicenseType[] values() {
        return new LicenseType[] { NONE };
    }

    /** The kind's id, e.g. "none". */
    public String getId() {
        return id;
    }

    /** The name shown for the kind, e.g. "None". */
    public String getName() {
        return name;
    }

    /** Whether the licence belongs to a group of licences; a plain kind does not. */
    public boolean isGroupLicense() {
        return false;
    }

    /** The group the licence belongs to; null for a plain kind. */
    public String getGroup() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
