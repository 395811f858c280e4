// Stand-in for the host's private credentials of a subject logged in by a token.
package com.cydevia.platform.security.auth;

import java.io.Serializable;

public class TokenCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String token;

    public TokenCredentials(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
