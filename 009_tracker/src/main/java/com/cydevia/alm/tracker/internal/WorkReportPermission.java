/*
 * Permission whose action is derived from its name or whose name is built from an action, in
 * either direction, using the fixed prefix. getAction returns the action part.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Work report permission whose name is the prefix, a dot, and the action, e.g.
 * "com.cydevia.tracker.workreport.create" has action "create".
 */
public class WorkReportPermission extends Permission {

    @NotNull
    private static final String PERM_WORKREPORT_PREFIX = "com.cydevia.tracker.workreport";

    @NotNull
    public static final String ACTION_CREATE = "create";

    public WorkReportPermission(@NotNull String name) {
        super(name);

        action = getActionForPermissionName(name);
    }

    /**
     * The boolean only sets this signature apart from the name-taking constructor; its value is
     * ignored.
     */
    public WorkReportPermission(boolean dummy, @NotNull String action) {
        super(getPermissionNameForAction(action));

        this.action = action;
    }

    @NotNull
    private static String getPermissionNameForAction(@NotNull String action) {
        return PERM_WORKREPORT_PREFIX + "." + action;
    }

    @NotNull
    private static String getActionForPermissionName(@NotNull String name) {
        // Only the prefix is checked. The substring then skips one extra character, taken to be
        // the dot, so a name equal to the bare prefix makes substring throw.
        if (!name.startsWith(PERM_WORKREPORT_PREFIX)) {
            throw new IllegalArgumentException("Unknown permission: " + name);
        }

        return name.substring(PERM_WORKREPORT_PREFIX.length() + 1);
    }

    @NotNull
    private final String action;

    @NotNull
    public String getAction() {
        return action;
    }
}
