// Stand-in for the host platform's licence of a group: a user licence kind counted within a named group of licences.
package com.cydevia.platform.internal;

public class GroupLicense extends LicenseType {

    private final LicenseType userLicense;
    private final String group;

    public GroupLicense(LicenseType userLicense, String group) {
        super(userLicense.getId() + "@" + group, userLicense.getName() + " (" + group + ")");
        this.userLicense = userLicense;
        this.group = group;
    }

    /** The user licence kind the group licence is of. */
    public LicenseType getUserLicense() {
        return userLicense;
    }

    @Override
    public boolean isGroupLicense() {
        return true;
    }

    @Override
    public String getGroup() {
        return group;
    }
}
