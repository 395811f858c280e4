// Stand-in for the host's named permission (checked with ISecurityService.hasPermission).
package com.cydevia.platform.security;

import java.security.BasicPermission;

public class Permission extends BasicPermission implements IPermission {

    private static final long serialVersionUID = 1L;

    public Permission(String name) {
        super(name);
    }

    /** The refusal of this permission to the user in the context. */
    public PermissionDeniedException denied(String user, IPermission permission, com.cydevia.subterra.base.data.identification.IContextId contextId) {
        return new PermissionDeniedException(user, permission != null ? permission : this, contextId);
    }

    /** The refusal of this permission to the current user. */
    public PermissionDeniedException denied() {
        String user = com.cydevia.platform.core.PlatformContext.getPlatform().lookupService(ISecurityService.class).getCurrentUser();
        return denied(user, this, null);
    }

    /** The name, for subclasses (java.security.Permission keeps its own field private). */
    protected final String name = getName();
}
