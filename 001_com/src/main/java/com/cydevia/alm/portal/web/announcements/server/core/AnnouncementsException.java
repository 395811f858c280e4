/*
 * Checked exception that the provider methods declare; doShow catches it and shows its message
 * instead of failing the page.
 */
package com.cydevia.alm.portal.web.announcements.server.core;

public class AnnouncementsException extends Exception {
    public AnnouncementsException(String message) {
        super(message);
    }

    public AnnouncementsException(String message, Throwable cause) {
        super(message, cause);
    }

    public AnnouncementsException(Throwable cause) {
        super(cause);
    }
}
