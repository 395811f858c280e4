// Stand-in for the host's single-sign-on token text: the user id and the login token, Base64 encoded.
package com.cydevia.platform.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class TcssToken {

    private TcssToken() {
    }

    public static String create(String userId, String token) {
        return Base64.getEncoder().encodeToString((userId + "\n" + token).getBytes(StandardCharsets.UTF_8));
    }

    /** The user id and the token of a text made by create; a malformed text throws AuthenticationFailedException. */
    public static String[] parse(String tcssToken) throws AuthenticationFailedException {
        String text;
        try {
            text = new String(Base64.getDecoder().decode(tcssToken), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new AuthenticationFailedException("Malformed single-sign-on token");
        }
        int nl = text.indexOf('\n');
        if (nl <= 0) {
            throw new AuthenticationFailedException("Malformed single-sign-on token");
        }
        return new String[] { text.substring(0, nl), text.substring(nl + 1) };
    }
}
