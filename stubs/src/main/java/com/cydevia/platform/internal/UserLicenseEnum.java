// Stand-in for the host platform's user licence kinds (template distributions name them by id).
package com.cydevia.platform.internal;

public enum UserLicenseEnum {
    NONE("none"),
    QA("qa"),
    ALM("alm"),
    REQUIREMENTS("requirements");

    private final String id;

    UserLicenseEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Null where no kind has the id. */
    public static UserLicenseEnum fromStringOrNull(String id) {
        for (UserLicenseEnum e : values()) {
            if (e.id.equalsIgnoreCase(id)) {
                return e;
            }
        }
        return null;
    }

    /** The name shown for the kind, such as "ALM" or "Requirements". */
    public String getName() {
        if (this == QA || this == ALM) {
            return name();
        }
        return name().charAt(0) + name().substring(1).toLowerCase();
    }

    /** The licence kind with the id, or null. */
    public static LicenseType fromLicenseId(String id) {
        for (LicenseType type : LicenseType.values()) {
            if (type.getId().equalsIgnoreCase(id)) {
                return type;
            }
        }
        return null;
    }
}
