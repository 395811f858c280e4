// Stand-in for the host platform's permission of an administrative action (e.g. "project.create").
package com.cydevia.platform.security;

import java.security.BasicPermission;

public final class AdministrationPermission extends BasicPermission implements IPermission {

    private static final long serialVersionUID = 1L;

    private AdministrationPermission(String action) {
        super(action);
    }

    public static AdministrationPermission forAction(String action) {
        return new AdministrationPermission(action);
    }
}
