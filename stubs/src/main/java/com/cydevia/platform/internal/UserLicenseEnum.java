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
}
