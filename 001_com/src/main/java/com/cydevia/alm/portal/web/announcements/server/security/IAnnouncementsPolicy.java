/*
 * Single check that decides whether announcements may be added in a given context.
 */
package com.cydevia.alm.portal.web.announcements.server.security;

import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Security check for announcements.
 *
 */
public interface IAnnouncementsPolicy {

    boolean canAdd(IContextId contextId);

}
