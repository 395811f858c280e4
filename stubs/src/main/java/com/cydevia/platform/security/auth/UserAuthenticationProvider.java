// Stand-in for the host platform's hook that checks (and auto-creates) users authenticated elsewhere.
package com.cydevia.platform.security.auth;

import com.cydevia.platform.security.AuthenticationFailedException;

public interface UserAuthenticationProvider {

    void checkAndAutocreateUser(String username) throws AuthenticationFailedException;

    void ldapAuthenticate(String username, String password, String source) throws AuthenticationFailedException;
}
