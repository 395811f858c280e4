// Stand-in for the host's permission that can be granted to roles.
package com.cydevia.platform.security;

public interface IPermission {
}
