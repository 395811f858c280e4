/*
 * Build permission checks within a context: downloading from BIR, and creating, reading or
 * modifying builds.
 */
package com.cydevia.alm.builder.security;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IBuildsPolicy {

    boolean canDownloadFromBIR(IContextId context);

    boolean canCreateBuild(IContextId baseContext);

    boolean canReadBuild(IContextId baseContext);
    
    boolean canModifyBuild(IContextId baseContext);

}
