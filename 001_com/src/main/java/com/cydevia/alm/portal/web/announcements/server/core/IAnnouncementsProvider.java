package com.cydevia.alm.portal.web.announcements.server.core;

import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Announcements provider.
 */
public interface IAnnouncementsProvider {

    /**
     * Returns the existing news in the specified context.
     *
     * @param contextId
     *            context id
     * @return array of news
     * @throws AnnouncementsException
     */
    IAnnouncement[] getItems(IContextId contextId) throws AnnouncementsException;


    /**
     * Adds new announcement to the context.
     *
     * @param contextId
     *            context id
     * @param newsItem
     *            news item to add
     * @throws AnnouncementsException
     */
    void addNews(IContextId contextId, IAnnouncement newsItem) throws AnnouncementsException;
}
