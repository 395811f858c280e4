// Stand-in for the host portal's login tokens: the user of a token is looked up in <alm.data>/tokens.properties (lines "token=userId").
package com.cydevia.portal.tomcat.internal.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Tokenizer {

    private static final Tokenizer INSTANCE = new Tokenizer();

    private Tokenizer() {
    }

    public static Tokenizer getInstance() {
        return INSTANCE;
    }

    /** The user the token was issued for, or null for an unknown token. */
    public String getTokenUser(String token) {
        File file = new File(System.getProperty("alm.data", "data"), "tokens.properties");
        if (token == null || !file.isFile()) {
            return null;
        }
        Properties tokens = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            tokens.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return tokens.getProperty(token);
    }
}
