// Stand-in for the host portal's context of an authentication attempt.
package com.cydevia.portal.tomcat.auth;

public interface IAuthenticationContext {

    AuthenticationRealm getRealm();
}
