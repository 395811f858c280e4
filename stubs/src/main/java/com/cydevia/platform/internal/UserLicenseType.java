// Stand-in for the host platform's configured licence of new users.
package com.cydevia.platform.internal;

public final class UserLicenseType {

    private final LicenseType licenseType;
    private final boolean concurrent;

    public UserLicenseType(LicenseType licenseType, boolean concurrent) {
        this.licenseType = licenseType;
        this.concurrent = concurrent;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public boolean isConcurrent() {
        return concurrent;
    }
}
