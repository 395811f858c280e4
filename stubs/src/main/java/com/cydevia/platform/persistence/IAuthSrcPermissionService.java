// Stand-in for the host's service that tells what the authentication source allows a user on an object.
package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;

public interface IAuthSrcPermissionService {

    AuthenticationSourcePermission getAuthSrcPermission(String login, IPObject instance);
}
