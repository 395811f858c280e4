// Stand-in for the host portal's realm: passwords are checked by the security service, single-sign-on tokens by the token login.
package com.cydevia.portal.tomcat.auth;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.TcssToken;
import com.cydevia.platform.security.auth.TokenLoginManager;

import java.security.Principal;

import javax.security.auth.Subject;

public class AuthenticationRealm {

    /** The user's principal, or null where the password is wrong. */
    public Principal authenticate(String username, String password) {
        ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        try {
            return principal(securityService.login(username, password, "realm"), username);
        } catch (AuthenticationFailedException e) {
            return null;
        }
    }

    /** The principal of the user the token (made by TcssToken.create) was issued for. */
    public Principal authenticateSSO(String tcssToken) throws AuthenticationFailedException {
        String[] userAndToken = TcssToken.parse(tcssToken);
        Subject subject = new TokenLoginManager().login(userAndToken[1], "sso");
        ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        if (!userAndToken[0].equals(securityService.getSubjectUser(subject))) {
            throw new AuthenticationFailedException("Token was not issued for " + userAndToken[0]);
        }
        return principal(subject, userAndToken[0]);
    }

    private static Principal principal(Subject subject, final String username) {
        if (!subject.getPrincipals().isEmpty()) {
            return subject.getPrincipals().iterator().next();
        }
        return () -> username;
    }
}
