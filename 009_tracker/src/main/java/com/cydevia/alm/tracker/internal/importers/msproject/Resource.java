/*
 * Wraps one Resource element and reads its UID, name, notes, e-mail and resource type, trimming
 * the text fields. A UID of "0" marks a placeholder that Project skips.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.platform.jobs.ILogger;

import org.w3c.dom.Element;

public class Resource extends AbstractProjectElement {

    private static final String UID = "UID";

    private static final String NAME = "Name";

    private static final String NOTES = "Notes";

    private static final String EMAIL_ADDRESS = "EmailAddress";

    private static final String TYPE = "Type";

    public static final int TYPE_MATERIAL = 0;

    public static final int TYPE_WORK = 1;

    public Resource(Element resourceEl, ILogger log) {
        super(resourceEl, log);
    }

    @Override
    public String getUID() {
        return getValue(UID);
    }

    public String getName() {
        String name = getValue(NAME);
        if (name != null) {
            name = name.trim();
        }
        return name;
    }

    public String getNotes() {
        return getValue(NOTES);
    }

    public String getEmailAddress() {
        String email = getValue(EMAIL_ADDRESS);
        if (email != null) {
            email = email.trim();
        }
        // Surrounding whitespace is trimmed and a blank address becomes null, so callers only need
        // to test for null.
        return email != null && email.length() > 0 ? email : null;
    }

    /**
     * @return
     * <li> {@link #TYPE_MATERIAL}
     * <li> {@link #TYPE_WORK}
     */
    public int getType() {
        // Falls back to TYPE_WORK when the type is not given.
        return getInteger(TYPE, TYPE_WORK);
    }

    public boolean isFake() {
        // Compares the UID as read, without trimming; a missing UID does not count as fake.
        return "0".equals(getUID());
    }

    @Override
    public String toString() {
        return "Resource: " + getName() + " (UID " + getUID() + ")";
    }
}
