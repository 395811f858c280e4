// Stand-in for the host's named permission (checked with ISecurityService.hasPermission).
package com.cydevia.platform.security;

import java.security.BasicPermission;

public class Permission extends BasicPermission implements IPermission {

    private static final long serialVersionUID = 1L;

    public Permission(String name) {
        super(name);
    }
}
