/*
 * Security permission for announcement actions, named "com.cydevia.announcements." followed by the
 * action. The String constructor takes the action from a full name, so
 * "com.cydevia.announcements.add" gives "add", and it throws IllegalArgumentException for any
 * other prefix. The other constructor builds the name from an action. Its boolean is never read
 * and only gives it a signature distinct from the String one.
 */
package com.cydevia.alm.portal.web.announcements.server.security;

import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

public class AnnouncementsPermission extends Permission {
    @NotNull private static final String PERM_ANNOUNCEMENT_PREFIX = "com.cydevia.announcements."; //$NON-NLS-1$
    @NotNull public static final String ACTION_ADD = "add"; //$NON-NLS-1$
    @NotNull private final String action;

    public AnnouncementsPermission(@NotNull String permissionName) {
        super(permissionName);
        this.action = getActionForPermissionName(permissionName);
    }

    public AnnouncementsPermission(boolean dummy, @NotNull String action) {
        super(getPermissionNameForAction(action));
        this.action = action;
    }

    private static String getPermissionNameForAction(@NotNull String action) {
        return PERM_ANNOUNCEMENT_PREFIX + action;
    }

    @NotNull
    private static String getActionForPermissionName(@NotNull String permissionName) {
        if (!permissionName.startsWith(PERM_ANNOUNCEMENT_PREFIX)) {
            throw new IllegalArgumentException("Unknown permission: " + permissionName); //$NON-NLS-1$
        }

        return permissionName.substring(PERM_ANNOUNCEMENT_PREFIX.length());
    }

    @NotNull
    public String getAction() {
        return action;
    }
}
