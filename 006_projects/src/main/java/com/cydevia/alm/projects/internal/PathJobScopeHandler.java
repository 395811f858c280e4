/*
 * Turns a job scope of the form path:, optionally followed by a repository name and colon, then a
 * path, into the id of the context the context service returns for that location; scopes with
 * another prefix give null.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.jobs.spi.IJobScopeHandler;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

public class PathJobScopeHandler implements IJobScopeHandler
{
    private static final String PATH_CONTEXT_PREFIX = "path:";
    private static final String REPO_NAME_DELIM = ":";
    private IContextService contextService;
    
    public void setContextService(IContextService contextService)
    {
        if (contextService == null) {
            throw new IllegalArgumentException("contextService is null");
        }
        this.contextService = contextService;
    }

    public IContextId parseJobScope(String jobScope) {
      if (jobScope.startsWith(PATH_CONTEXT_PREFIX)) {
          String path = jobScope.substring(PATH_CONTEXT_PREFIX.length());
          // Splits at the first colon only: path:repo2:/a/b gives repository repo2 and path /a/b,
          // path:/a/b keeps the default repository, and any later colons stay in the path.
          String[] comps = path.split(REPO_NAME_DELIM, 2);
          String repoName = "default";
          if (comps.length > 1) {
              repoName = comps[0];
              path = comps[1];
          }
          ILocation loc = Location.getLocationWithRepository(repoName, path);
          // A relative path is resolved against the root, so path:a/b names /a/b.
          if (loc.isRelative()) {
              loc = loc.getAbsoluteLocation(Location.getLocation("/"));
          }
          return contextService.getLocationContext(loc, true).getId();
      } else {
          return null; // unsupported context scheme!
      }
    }
}
