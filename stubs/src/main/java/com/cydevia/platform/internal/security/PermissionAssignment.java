// Stand-in for the host's grant or denial of a permission to a role, as the permissions.xml of a context holds it.
package com.cydevia.platform.internal.security;

public class PermissionAssignment {

    private final String fullName;
    private final boolean granted;

    public PermissionAssignment(String fullName, boolean granted) {
        this.fullName = fullName;
        this.granted = granted;
    }

    /** The whole permission name, custom set references replaced by their definitions. */
    public String getFullName() {
        return fullName;
    }

    public boolean isGranted() {
        return granted;
    }
}
