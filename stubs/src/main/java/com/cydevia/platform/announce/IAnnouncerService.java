// Stand-in for the host's announcer service, which sends announcements through a named channel.
package com.cydevia.platform.announce;

public interface IAnnouncerService {

    void sendAnnouncement(String channel, Announcement announcement) throws Exception;
}
