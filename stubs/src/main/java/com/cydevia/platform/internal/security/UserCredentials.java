// Stand-in for the host's credentials of a user for a repository: the repository's name, the login and the password.
package com.cydevia.platform.internal.security;

import com.cydevia.platform.security.IUserCredentials;

public class UserCredentials implements IUserCredentials {

    private final String repositoryName;
    private final String loginId;
    private final String password;

    public UserCredentials(String repositoryName, String loginId, String password) {
        this.repositoryName = repositoryName;
        this.loginId = loginId;
        this.password = password;
    }

    @Override
    public String getLoginId() {
        return loginId;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
