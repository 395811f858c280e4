// Stand-in for the host platform's licence manager. It holds no licence: every login is refused, every feature check answers no and no user can be registered; no setting, date or class changes that.
package com.cydevia.platform.internal;

public final class LicenseSecurityManager {

    private static final LicenseSecurityManager INSTANCE = new LicenseSecurityManager();

    /** The message of every refused login. */
    public static final String NO_LICENSE_MESSAGE = "No licence is installed on this server: login refused.";

    private LicenseSecurityManager() {
    }

    public static LicenseSecurityManager getLicenseManager() {
        return INSTANCE;
    }

    /** The reason the user may not log in; never null, as there is no licence. */
    public String checkLogin(String userId) {
        return NO_LICENSE_MESSAGE;
    }

    public boolean isFeatureAvailableForCurrentUser(Object feature) {
        return false;
    }

    public boolean isFeatureAvailableForUser(Object user, Object feature) {
        return false;
    }

    /** Null: the current user holds no licence. */
    public UserLicenseEnum getCurrentUserLicense() {
        return null;
    }

    public UserLicenseType getConfiguredLicenseType() {
        return new UserLicenseType(LicenseType.NONE, false);
    }

    /** There are no licence slots: always ERROR_NO_FREE_SLOTS. */
    public RegistrationResult registerNewUser(String userId, LicenseType license, boolean concurrent) {
        return RegistrationResult.ERROR_NO_FREE_SLOTS;
    }

    /** Nobody is registered, so there is nobody to remove. */
    public void removeUser(String userId) {
    }

    public String getNoMoreFreeSlotsMessage(LicenseType license) {
        return "No licence is installed on this server: no free " + license + " licence slots.";
    }

    /** Null: no product licence is installed. */
    public ProductLicense getProductLicense() {
        return null;
    }

    /** No user holds an ALM licence. */
    public boolean isALMUser(String userId) {
        return false;
    }

    /** Whether the current thread acts as the system user (not a licence question). */
    public boolean isSystemUser() {
        com.cydevia.platform.security.ISecurityService ss = com.cydevia.platform.core.PlatformContext.getPlatform()
                .lookupService(com.cydevia.platform.security.ISecurityService.class);
        String current = ss.getCurrentUser();
        return current != null && current.equals(ss.getSubjectUser(ss.getSystemUserSubject()));
    }

    /** The licence kinds users may be given: none, as no licence is installed. */
    public java.util.List<UserLicenseType> getAllowedLicenseTypesWithGroups() {
        return new java.util.ArrayList<UserLicenseType>();
    }

    /** The free named user slots of the licence kind: none, as no licence is installed. */
    public int getFreeNamedSlotsCount(LicenseType license) {
        return 0;
    }

    /** Whether a new user can get the licence: never, as no licence is installed. */
    public boolean canRegisterNewUser(LicenseType license, boolean concurrent) {
        return false;
    }

    /** The pool of licensed users: empty, as no licence is installed; with no licence to guard, the users file is never locked. */
    public IUsersPool getUsersPool() {
        return new IUsersPool() {
            @Override
            public long getLockDuration() {
                return 0;
            }

            @Override
            public java.util.Collection<IUser> getUsers() {
                return new java.util.ArrayList<IUser>();
            }

            @Override
            public java.util.List<AddonLicense> getAddonLicenses(String userName) {
                return new java.util.ArrayList<AddonLicense>();
            }

            @Override
            public java.util.Collection<? extends IConcurrentLicenseStatistics> getConcurrentUserStatistics() {
                return new java.util.ArrayList<IConcurrentLicenseStatistics>();
            }

            @Override
            public java.util.Collection<? extends ILicenseStatistics> getNamedUserStatistics() {
                return new java.util.ArrayList<ILicenseStatistics>();
            }

            @Override
            public int getConcurrentLicensePeak(String licenseId) {
                return 0;
            }
        };
    }

    private static java.io.File usersFile() {
        return new java.io.File(System.getProperty("alm.data", "data"), "users.properties");
    }

    /** The text of the users file the security service logs in with (<alm.data>/users.properties); empty where there is none. */
    public String loadUsersFileContent() throws java.io.IOException {
        java.io.File file = usersFile();
        return file.isFile() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1) : "";
    }

    /**
     * Replaces the users file with the text (read as the security service reads it); false, with nothing written, where
     * the text no longer holds the current user. It changes passwords only: the licence stays as absent as before.
     */
    public boolean updateUsersFile(String content) {
        java.util.Properties users = new java.util.Properties();
        try {
            users.load(new java.io.StringReader(content));
            String current = com.cydevia.platform.core.PlatformContext.getPlatform()
                    .lookupService(com.cydevia.platform.security.ISecurityService.class).getCurrentUser();
            if (current != null && users.getProperty(current) == null) {
                return false;
            }
            java.io.File file = usersFile();
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), content.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot write " + usersFile(), e);
        }
        return true;
    }
}
