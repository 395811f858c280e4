/*
 * Models a permission whose name is the prefix com.cydevia.shortcuts. followed by an action such
 * as create or remove. Each constructor takes one part and derives the other, so the name and the
 * action always agree. Parent permissions are computed once, on demand, and come out empty.
 */
package com.cydevia.portal.internal.server.security;

import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

public class ShortcutsPermission extends Permission {

    @NotNull
    private static final String PERM_SHORTCUTS_PREFIX = "com.cydevia.shortcuts.";

    @NotNull
    public static final String ACTION_CREATE = "create";

    @NotNull
    public static final String ACTION_REMOVE = "remove";

    @NotNull
    private final String action;

    public ShortcutsPermission(@NotNull String permissionName) {
        super(permissionName);
        action = getActionForPermissionName(permissionName);
    }

    /**
     * The boolean is ignored. It only gives this constructor a signature distinct from the
     * name-based one, since both would otherwise take a single String.
     */
    public ShortcutsPermission(boolean unused, @NotNull String action) {
        super(getPermissionNameForAction(action));
        this.action = action;
    }

    private IPermission[] parentPermissions = null;

    @NotNull
    private static String getPermissionNameForAction(@NotNull String action) {
        return PERM_SHORTCUTS_PREFIX + action;
    }

    @NotNull
    private static String getActionForPermissionName(@NotNull String permissionName) {
        // Only names carrying the prefix are accepted, so a permission built from a name always
        // has an action. Any other name throws IllegalArgumentException.
        if (!permissionName.startsWith(PERM_SHORTCUTS_PREFIX)) {
            throw new IllegalArgumentException("Unknown permission: " + permissionName);
        }
        // Example: "com.cydevia.shortcuts.remove" yields the action "remove".
        return permissionName.substring(PERM_SHORTCUTS_PREFIX.length());
    }

    @NotNull
    private static IPermission[] deriveParentPermissions() {
        return EMPTY;
    }

    @NotNull
    public String getAction() {
        return action;
    }

    @Override
    @NotNull
    public IPermission[] getParentPermissions() {
        // Computed on the first call and kept in the field; the derivation always returns the
        // EMPTY constant.
        if (parentPermissions == null) {
            parentPermissions = deriveParentPermissions();
        }
        return parentPermissions;
    }
}
