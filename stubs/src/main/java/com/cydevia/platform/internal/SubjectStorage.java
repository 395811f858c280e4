// Stand-in for the host's store of logged-in subjects: hands out a generated name and password under which a process started by the server can act as the stored subject until released.
package com.cydevia.platform.internal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

public final class SubjectStorage {

    private static final SubjectStorage INSTANCE = new SubjectStorage();

    private final Map<String, Subject> subjects = new ConcurrentHashMap<>();

    private SubjectStorage() {
    }

    public static SubjectStorage getInstance() {
        return INSTANCE;
    }

    /** Stores the subject; returns the name and the password that give it back. */
    public String[] storeSubject(Subject subject) {
        String name = "stored-" + UUID.randomUUID();
        String password = UUID.randomUUID().toString();
        subjects.put(name + "\n" + password, subject);
        return new String[] { name, password };
    }

    /** The stored subject for the name and password, or null. */
    public Subject getStoredSubject(String name, String password) {
        return subjects.get(name + "\n" + password);
    }

    public void releaseStoredSubject(String name, String password) {
        subjects.remove(name + "\n" + password);
    }
}
