// Stand-in for the host's refusal of an action to a user lacking a permission.
package com.cydevia.platform.security;

import com.cydevia.subterra.base.data.identification.IContextId;

public class PermissionDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String user;
    private final IPermission permission;
    private final IContextId contextId;

    public PermissionDeniedException(String user, IPermission permission, IContextId contextId, String message) {
        super(message);
        this.user = user;
        this.permission = permission;
        this.contextId = contextId;
    }

    public PermissionDeniedException(String user, IPermission permission, IContextId contextId) {
        this(user, permission, contextId, "Permission " + permission + " is denied to " + user);
    }

    /** The user who was refused. */
    public String getUser() {
        return user;
    }

    public IPermission getPermission() {
        return permission;
    }
}
