/*
 * Lets the builder pick this implementation for any repository whose URI scheme is http, https,
 * svn or file, and creates an SVNSourceRepository bound to the injected services and the
 * repository's name.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.spi.ISourceRepositoryCreator;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.net.URI;

/**
 * Factory that create {@link SVNSourceRepository} objects
 */
public class SVNSourceRepositoryCreator implements ISourceRepositoryCreator {
    private final IRepositoryService repoService;
    private final ISecurityService secService;

    /**
     * Factory that create {@link SVNSourceRepository} objects
     * @param repoService the repoService
     * @param secService the secService
     */
    public SVNSourceRepositoryCreator(IRepositoryService repoService, ISecurityService secService) {
        this.repoService = repoService;
        this.secService = secService;
    }

    @Override
    public ISourceRepository createSourceRepository(IRepositoryInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("info is null"); //$NON-NLS-1$
        }
        // Each call builds a new instance; nothing is cached between calls.
        return new SVNSourceRepository(repoService, secService, info.getRepositoryName());
    }
    
    @Override
    public boolean isMyRepository(IRepositoryInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("info is null"); //$NON-NLS-1$
        }
        // Matching is by scheme alone, so every http or https repository is claimed here whatever
        // server it points at.
        URI uri = info.getRepositoryUri();
        String scheme = uri.getScheme();
        if (!scheme.equals ("http") && !scheme.equals("https") && !scheme.equals("svn") && !scheme.equals("file")) {  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return false;
        }
        return true;
    }

}
