/*
 * Answers whether shortcuts may be created or removed at a location by asking the security service
 * about a ShortcutsPermission with the matching action in that location's context.
 */
package com.cydevia.portal.internal.server.security;

import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

public class ShortcutsPolicy implements IShortcutsPolicy {

    private final ISecurityService securityService;

    public ShortcutsPolicy(ISecurityService securityService) {
        // A null service is rejected here, so both checks can call it without testing for null.
        if (securityService == null) {
            throw new IllegalArgumentException("securityService is null");
        }

        this.securityService = securityService;
    }

    @Override
    public boolean canRemove(IContextId locationId) {
        // A new permission is built on each call, and its name comes from the action alone; for
        // example, remove gives com.cydevia.shortcuts.remove.
        return securityService.hasPermission(new ShortcutsPermission(true, ShortcutsPermission.ACTION_REMOVE), locationId);
    }

    @Override
    public boolean canCreate(IContextId locationId) {
        return securityService.hasPermission(new ShortcutsPermission(true, ShortcutsPermission.ACTION_CREATE), locationId);
    }
}
