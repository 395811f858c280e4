// Stand-in for the host's factory of named permissions (e.g. per field).
package com.cydevia.platform.spi.security;

import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.Permission;

public class GenericPermissionFactory {

    public IPermission constructPermission(String name) {
        return new Permission(name);
    }
}
