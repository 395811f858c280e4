/*
 * Holds one announcement's title, description, author id and date, and turns the author id into a
 * display name on first request, keeping the result for later calls.
 */
package com.cydevia.alm.portal.web.announcements.internal.server.core.impl;

import com.cydevia.alm.portal.web.announcements.server.core.IAnnouncement;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.qcentre.util.ProjectUtils;

import java.util.Date;

public class Announcement implements IAnnouncement {
    private String title;
    private String description;
    private String author;
    private Date date;
    private String authorName = null;
    
    public Announcement(String title, String description, String author, Date date) {
        this.title = title;
        this.description = description;
        this.author = author;
        this.date = date;
    }
    
    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getAuthorId() {
        return this.author;
    }

    /**
     * Resolves and caches the name: a null or blank author gives an empty string, an id the user
     * lookup cannot resolve is returned unchanged, and otherwise the user's name is used. The
     * cache counts as empty only while it is null, so each instance does the lookup at most once.
     */
    public String getAuthorName() {
        if (this.authorName == null) {
            if (this.author != null && this.author.trim().length() > 0) {
                IUser user = ProjectUtils.getUser(this.author);
                if (user.isUnresolvable()) {
                    this.authorName = this.author;
                }
                else {
                    this.authorName = user.getName();
                }
            }
            else {
                this.authorName = "";
            }
        }
        return this.authorName;
    }

    public Date getDate() {
        return this.date;
    }
}
