// Stand-in for the host's credentials of the current user for a repository.
package com.cydevia.platform.security;

public interface IUserCredentials {

    String getLoginId();

    String getPassword();
}
