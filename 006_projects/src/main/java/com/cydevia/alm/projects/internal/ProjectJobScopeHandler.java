/*
 * Resolves job scopes made of project: followed by a project id to that project's context id
 * through the project service, which the setter requires to be non-null; scopes with any other
 * prefix give null.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.platform.jobs.spi.IJobScopeHandler;
import com.cydevia.subterra.base.data.identification.IContextId;

public class ProjectJobScopeHandler implements IJobScopeHandler
{
    private IProjectService projectService;
    private static final String PROJECT_CONTEXT_PREFIX = "project:";
    
    public void setProjectService(IProjectService projectService)
    {
        if (projectService == null) {
            throw new IllegalArgumentException("projectService is null");
        }
        this.projectService = projectService;
    }

    public IContextId parseJobScope(String jobScope) {
      if (jobScope.startsWith(PROJECT_CONTEXT_PREFIX)) {
          String projectId = jobScope.substring(PROJECT_CONTEXT_PREFIX.length());
          // Everything after the prefix is taken as the project id, so project:demo looks up
          // project demo.
          return projectService.getProject(projectId).getContextId();
      } else {
          return null; // unsupported context scheme!
      }
    }
}
