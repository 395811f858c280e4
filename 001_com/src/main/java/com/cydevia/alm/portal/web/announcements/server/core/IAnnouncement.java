/*
 * Getters for one announcement's title, description, author id and name, and date.
 */
package com.cydevia.alm.portal.web.announcements.server.core;

import java.util.Date;

/**
 * Represents a announcement entry.
 */
public interface IAnnouncement {

    String getTitle();

    String getDescription();

    String getAuthorId();

    String getAuthorName();

    Date getDate();
}
