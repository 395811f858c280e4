/*
 * Renders the project group overview portlet. It resolves the group from the request's context,
 * then fills the Velocity context with the group, its direct and nested project counts, its
 * repository URL, an optional "repo-analysis" fact base and a user count before the inherited view
 * renders. The time taken is logged at info level on each render.
 */
package com.cydevia.alm.tracker.web.internal.server.portlets;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.serialization.CachedFactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.FactBaseRepository;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;

import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.log4j.Logger;
import org.apache.portals.bridges.velocity.GenericVelocityPortlet;
import org.apache.velocity.context.Context;

public class ProjectGroupOverviewPortlet extends GenericVelocityPortlet {
    
    private static final Logger log = Logger.getLogger(ProjectGroupOverviewPortlet.class);
    
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
    private static IRepositoryService repositoryService = (IRepositoryService)PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    
    @Override
    public void init(PortletConfig config) throws PortletException {
        super.init(config);        
    }
    
    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
    	// Started before any lookup, so the logged figure covers all of the work below.
    	MeasureTime measureTime = new MeasureTime();
        String groupId = CydeviaContext.getCydeviaContext(request).getProjectGroupId();        
        Context velocityContext = getContext(request);
        velocityContext.put("projectGroupId", groupId);
        // A null group id maps to the location "/" in the "default" repository; "foo" maps to
        // "/foo".
        IProjectGroup projectGroup = projectService.getProjectGroupAtLocation(Location.getLocation("default", "/" + (groupId == null ? "" : groupId), null));
        velocityContext.put("projectGroup", projectGroup);
        // "projects" counts only directly contained projects, while "allProjects" also counts
        // those in nested groups.
        velocityContext.put("projects", new Integer(projectGroup.getContainedProjects().size()));
        velocityContext.put("allProjects", new Integer(projectGroup.getDeepContainedProjects().size()));
        velocityContext.put("svnUrl", repositoryService.getAccessibleURLForLocation(projectGroup.getLocation()));
        
        // The group's normalized object id is the key the analysis fact base is stored under.
        String artifactId = projectGroup.getObjectId().toNormalizedString();
        CachedFactBaseRepository cachedFactBaseRepository = new CachedFactBaseRepository(FactBaseRepository.getFactBaseRepository());
        // Checking exists first means a group without analysis data simply leaves
        // "repoAnalysisFactBase" unset.
        if (cachedFactBaseRepository.exists("repo-analysis", artifactId, null, false)) {
            IFactBase repoAnalysisFactBase = cachedFactBaseRepository.loadFactBase("repo-analysis", artifactId, null, false);
            velocityContext.put("repoAnalysisFactBase", repoAnalysisFactBase);
        }
        
        // The user count comes from the project service and is not narrowed to this group.
        velocityContext.put("users", new Integer(projectService.getUsers().size()));
        log.info("doView took: " + measureTime);
        super.doView(request, response);
    }
    
}
