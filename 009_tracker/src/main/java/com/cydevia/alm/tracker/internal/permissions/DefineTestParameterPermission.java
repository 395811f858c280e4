/*
 * Permission with one fixed name; the constructor accepts only that name and throws for anything
 * else.
 */
package com.cydevia.alm.tracker.internal.permissions;

import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

public class DefineTestParameterPermission extends Permission {

    @NotNull
    public final static String PERMISSION_NAME = "com.cydevia.testing.TestRun.defineParameters";

    public DefineTestParameterPermission(@NotNull String permissionName) {
        super(PERMISSION_NAME);
        // Any other argument, including null, fails this equals check and raises
        // IllegalArgumentException after super has already run.
        if (!PERMISSION_NAME.equals(permissionName)) {
            throw new IllegalArgumentException("Unknown permission: " + name);
        }
    }
}
