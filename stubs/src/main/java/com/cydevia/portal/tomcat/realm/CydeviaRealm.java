// Stand-in for the host portal's realm: checks the password by logging in through the security service.
package com.cydevia.portal.tomcat.realm;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;

import java.security.Principal;

public class CydeviaRealm {

    /** The principal carrying the logged-in user's subject, or null where the password is wrong. */
    public Principal authenticate(String username, String credentials) {
        ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        try {
            return new PrincipalX(username, securityService.login(username, credentials, "realm"));
        } catch (AuthenticationFailedException e) {
            return null;
        }
    }
}
