/*
 * Decides whether a user may change a project's user-role assignments. It checks write permission
 * on the project's ".cydevia/security/user-roles.xml" file through the authentication source. The
 * project service and the authentication source are each looked up from the platform on first use
 * and cached in fields afterwards.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.UserRoleAccessProxy;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

public class UserRoleAccessImpl implements UserRoleAccessProxy {
    
    private IProjectService projectService;
    private IAuthenticationSource authenticationSource;    

    /**
     * The context id is resolved to its project, and the permission path is the project location
     * with the user-roles file appended; the answer is exactly that path's canWrite flag for the
     * user.
     */
    public boolean canModify(String user, IContextId context) {
        ILocation location = getProjectService().getProjectForContextId(context).getLocation();
        String path = location.append(".cydevia/security/user-roles.xml").getLocationPath();
        return getAuthenticationSource().getAuthSrcPermission(path, user).canWrite();
    }

    public IProjectService getProjectService() {
        // Looked up only while the field is still null, so later calls reuse the cached service.
        if (this.projectService == null) {
            this.projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
        }
        return this.projectService;
    }
    
    public IAuthenticationSource getAuthenticationSource() {
        if (this.authenticationSource == null) {
            this.authenticationSource = (IAuthenticationSource) PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
        }
        return this.authenticationSource;
    }    
    
}
