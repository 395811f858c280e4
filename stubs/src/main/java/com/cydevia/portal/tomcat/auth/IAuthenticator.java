// Stand-in for the host portal's pluggable authenticator of HTTP requests.
package com.cydevia.portal.tomcat.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IAuthenticator {

    /** True where the request was authenticated by this authenticator. */
    boolean authenticate(IAuthenticationContext context, HttpServletRequest request, HttpServletResponse response);
}
