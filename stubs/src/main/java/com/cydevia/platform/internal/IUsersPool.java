// Stand-in for the host platform's pool of licensed users: who holds which licence, and how the licences are used.
package com.cydevia.platform.internal;

import java.util.Collection;
import java.util.List;

public interface IUsersPool {

    /** A user of the pool with the licence the user holds. */
    interface IUser {

        String getName();

        boolean isLoggedIn();

        LicenseType getUserLicense();

        /** Whether the user licence is a concurrent one. */
        boolean isConcurrent();

        /** Whether the add-on licence is held as a concurrent one. */
        boolean isConcurrent(AddonLicense addon);
    }

    /** The use of one licence kind. */
    interface ILicenseStatistics {

        LicenseType getLicense();

        int getFreeSlots();

        int getConfiguredSlots();
    }

    /** The use of one concurrent licence kind. */
    interface IConcurrentLicenseStatistics extends ILicenseStatistics {

        int getPeakSlots();

        int getCapacity();
    }

    /** How long (milliseconds) the users file stays locked after a change; 0 when it may be changed now. */
    long getLockDuration();

    Collection<IUser> getUsers();

    /** The add-on licences the user holds. */
    List<AddonLicense> getAddonLicenses(String userName);

    Collection<? extends IConcurrentLicenseStatistics> getConcurrentUserStatistics();

    Collection<? extends ILicenseStatistics> getNamedUserStatistics();

    /** The most concurrent users the licence has had at once. */
    int getConcurrentLicensePeak(String licenseId);
}
