// Stand-in for the host platform's vault of user accounts that jobs and integrations log in with: records under a key,
// kept in <alm.data>/user-account-vault.properties as "<key>.user" and "<key>.password" (as the security service reads them).
package com.cydevia.platform.internal.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class UserAccountVault {

    /** The user and password of a record. */
    public static final class Credentials {

        private final String user;
        private final String password;

        public Credentials(String user, String password) {
            this.user = user;
            this.password = password;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }
    }

    private static final UserAccountVault INSTANCE = new UserAccountVault();

    private static final String USER = ".user";
    private static final String PASSWORD = ".password";

    private UserAccountVault() {
    }

    public static UserAccountVault getInstance() {
        return INSTANCE;
    }

    private static File file() {
        return new File(System.getProperty("alm.data", "data"), "user-account-vault.properties");
    }

    private static Properties load() {
        Properties p = new Properties();
        File f = file();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + f, e);
            }
        }
        return p;
    }

    /** The records by their keys, sorted by key. */
    public synchronized Map<String, Credentials> getRecords() {
        Properties p = load();
        Map<String, Credentials> result = new TreeMap<>();
        for (String name : p.stringPropertyNames()) {
            if (name.endsWith(USER)) {
                String key = name.substring(0, name.length() - USER.length());
                result.put(key, new Credentials(p.getProperty(name), p.getProperty(key + PASSWORD)));
            }
        }
        return result;
    }

    /** Removes the records of the keys, then adds the records (one of the same key is replaced). */
    public synchronized void update(Map<String, Credentials> addedRecords, Collection<String> removedKeys) {
        Properties p = load();
        for (String key : removedKeys) {
            p.remove(key + USER);
            p.remove(key + PASSWORD);
        }
        for (Map.Entry<String, Credentials> record : addedRecords.entrySet()) {
            p.setProperty(record.getKey() + USER, record.getValue().getUser());
            if (record.getValue().getPassword() != null) {
                p.setProperty(record.getKey() + PASSWORD, record.getValue().getPassword());
            } else {
                p.remove(record.getKey() + PASSWORD);
            }
        }
        File f = file();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "<key>.user and <key>.password of each user account");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + f, e);
        }
    }
}
