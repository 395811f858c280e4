package com.cydevia.portal.internal.server.security;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IShortcutsPolicy {

    /**
     * @param locationId Location of Shortcuts container (project, portal, portalUser)
     */
    boolean canRemove(IContextId locationId);

    /**
     * Same location kinds as canRemove; the create check is separate, so a user may be allowed one
     * action and not the other.
     */
    boolean canCreate(IContextId locationId);
}
