// Stand-in for the host platform's login policy: a user may log in where the users file holds his password.
package com.cydevia.platform.security.internal;

import com.cydevia.platform.security.ILoginPolicy;

public class LoginPolicy implements ILoginPolicy {

    private final SecurityService securityService;

    public LoginPolicy(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Override
    public boolean canLogin() {
        String user = securityService.getCurrentUser();
        return user != null && canLogin(user);
    }

    @Override
    public boolean canLogin(String userId) {
        return securityService.hasPassword(userId);
    }
}
