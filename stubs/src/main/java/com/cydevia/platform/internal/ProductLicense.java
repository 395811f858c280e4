// Stand-in for the host's product licence data. The stand-in holds no licence, so none is ever created (LicenseSecurityManager.getProductLicense answers null).
package com.cydevia.platform.internal;

import java.util.Date;

public final class ProductLicense {

    private ProductLicense() {
    }

    public String getGeneratedBy() {
        return null;
    }

    public Date getDateCreated() {
        return null;
    }

    public String getCustomerName() {
        return null;
    }

    public String getCustomerEmail() {
        return null;
    }

    public String getCustomerCompany() {
        return null;
    }

    public String getLicenseFormat() {
        return null;
    }

    public Date getExpirationDate() {
        return null;
    }

    public int getNamedUsersForLicense(LicenseType license) {
        return 0;
    }

    public int getConcurrentUsersForLicense(LicenseType license) {
        return 0;
    }

    public String getLicenseProfile() {
        return null;
    }

    public boolean isEvaluation() {
        return false;
    }

    public boolean isExpirable() {
        return true;
    }

    public boolean isExpired() {
        return true;
    }

    /** Milliseconds since 1970. */
    public long getExpirationTime() {
        return 0;
    }
}
