// Stand-in for the host platform's add-on licence: an extra licence a user may hold besides the user licence, counted
// within the group of the licence it adds to.
package com.cydevia.platform.internal;

public class AddonLicense extends LicenseType {

    private final String licenseId;

    public AddonLicense(String id, String name, String licenseId) {
        super(id, name);
        this.licenseId = licenseId;
    }

    /** The id of the licence the add-on adds to. */
    public String getLicenseId() {
        return licenseId;
    }

    @Override
    public boolean isGroupLicense() {
        return true;
    }

    @Override
    public String getGroup() {
        return licenseId;
    }
}
