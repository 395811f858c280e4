/*
 * Decides whether the current user may read or modify administration data or create projects. Each
 * check requires two things at once: the license manager must make the Administration feature
 * available to the current user, and the security service must grant the matching administration
 * permission. Every public method builds its permission from an action name ("read", "modify" or
 * "project.create") and sends it through one shared private test, so the license rule applies to
 * all of them. The boolean methods only report the result, while checkCanModify turns a denial
 * into a PermissionDeniedException.
 */
package com.cydevia.alm.administration.web.server.security;

import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.data.identification.IContextId;

public class AdministrationPolicy implements IAdministrationPolicy {

    private final ISecurityService securityService;

    /**
     * Rejects a null service at construction, because every permission check and every denial
     * message calls it later.
     */
    public AdministrationPolicy(ISecurityService securityService) {
        if (securityService == null) {
            throw new IllegalArgumentException("securityService is null");
        }
        this.securityService = securityService;
    }

    @Override
    public boolean canModify(IContextId roleType) {
        return canDoAction(getPermission("modify"), roleType);
    }

    @Override
    public void checkCanModify(IContextId roleType) {
        checkCanDoAction(getPermission("modify"), roleType);
    }

    @Override
    public boolean canRead(IContextId roleType) {
        return canDoAction(getPermission("read"), roleType);
    }

    @Override
    public boolean canCreateProject() {
        // Passes a null context id, so the permission is asked for without any role type.
        return canDoAction(getPermission("project.create"), null);
    }

    /**
     * The license is tested first, and && short-circuits, so without the Administration feature
     * the security service is never asked about the permission.
     */
    private boolean canDoAction(IPermission permission, IContextId contextId) {
        if (hasLicenseForAdministration() && hasPermission(permission, contextId)) {
            return true;
        }
        return false;
    }

    private void checkCanDoAction(IPermission permission, IContextId contextId) {
        if (!canDoAction(permission, contextId)) {
            throw new PermissionDeniedException(securityService.getCurrentUser(), permission, contextId);
        }
    }

    private boolean hasPermission(IPermission permission, IContextId contextId) {
        return securityService.hasPermission(permission, contextId);
    }

    private boolean hasLicenseForAdministration() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Administration);
    }

    private IPermission getPermission(final String action) {
        return AdministrationPermission.forAction(action);
    }

}
