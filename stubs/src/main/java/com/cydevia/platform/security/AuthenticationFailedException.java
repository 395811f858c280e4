// Stand-in for the host platform's failed-authentication exception.
package com.cydevia.platform.security;

public class AuthenticationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }
}
