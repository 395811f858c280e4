/*
 * Answers build permission questions for a given context by delegating to the platform.
 * Downloading from BIR is checked through the security service with a DownloadFromBIRPermission.
 * Creating, reading and modifying builds is checked through the persistence policy under the type
 * name "Build". setDataService has to run first, because both collaborators are taken from the
 * data service there.
 */
package com.cydevia.alm.builder.security;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

public class BuildsPolicy implements IBuildsPolicy {
    private IPersistencePolicy persistencePolicy;
    private ISecurityService securityService;
    
    /**
     * Must be called before any can* method; until then both fields are null and every check would
     * throw a NullPointerException.
     */
    public void setDataService(IDataService dataService) {
        this.persistencePolicy = dataService.getPersistencePolicy();
        this.securityService = dataService.getSecurityService();
    }
    
    @Override
    public boolean canDownloadFromBIR(IContextId context) {
        // A new permission object is built on each call, carrying the fixed PERMISSION name.
        return securityService.hasPermission(new DownloadFromBIRPermission(), context);
    }

    @Override
    public boolean canCreateBuild(IContextId context) {
        // The three instance checks pass the same type name, so create, modify and read rights all
        // come from the persistence policy's rules for "Build".
        return persistencePolicy.canCreateInstances("Build", context);
    }

    @Override
    public boolean canModifyBuild(IContextId context) {
        return persistencePolicy.canModifyInstances("Build", context);
    }

    @Override
    public boolean canReadBuild(IContextId context) {
        return persistencePolicy.canReadInstances("Build", context);
    }

}
