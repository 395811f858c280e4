/*
 * Grants adding announcements in a context when the platform security service reports the "add"
 * announcements permission there. A null security service is rejected when the policy is built.
 */
package com.cydevia.alm.portal.web.announcements.server.security;

import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

public class AnnouncementsPolicy implements IAnnouncementsPolicy {
    private final ISecurityService securityService;

    public AnnouncementsPolicy(ISecurityService securityService) {
        if (securityService == null) {
            throw new IllegalArgumentException("securityService is null"); //$NON-NLS-1$
        }

        this.securityService = securityService;
    }

    @Override
    public boolean canAdd(IContextId contextId) {
        return securityService.hasPermission(new AnnouncementsPermission(true, AnnouncementsPermission.ACTION_ADD), contextId);
    }

}
