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

    /** A new token for the user, kept in <alm.data>/tokens.properties. */
    public synchronized String generateToken(String userId) {
        File file = new File(System.getProperty("alm.data", "data"), "tokens.properties");
        Properties tokens = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                tokens.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.setProperty(token, userId);
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            tokens.store(out, "token=userId");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        return token;
    }
}
