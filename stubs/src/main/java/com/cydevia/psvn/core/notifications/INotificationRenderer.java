// Stand-in for the host's renderer that turns a notification event into the announcement that is sent.
package com.cydevia.psvn.core.notifications;

import com.cydevia.platform.announce.Announcement;

public interface INotificationRenderer {

    Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception;

    /** The announcement as rendered for the given receiving user. */
    Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId) throws Exception;
}
