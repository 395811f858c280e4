// Stand-in for the host's permission of a user management action (e.g. "role.manage"), in a context or globally.
package com.cydevia.platform.security;

import java.security.BasicPermission;

public final class UserManagementPermission extends BasicPermission implements IPermission {

    private static final long serialVersionUID = 1L;

    private final boolean modify;

    public UserManagementPermission(boolean modify, String action) {
        super(action);
        this.modify = modify;
    }

    /** Whether the action changes something (false: only reads). */
    public boolean isModify() {
        return modify;
    }
}
