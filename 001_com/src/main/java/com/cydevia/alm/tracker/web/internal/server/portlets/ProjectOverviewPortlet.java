/*
 * Renders the project overview portlet. It fills the Velocity context with the project, its
 * repository URL, a count of unscheduled work items, the nearest time point and three values from
 * the project's "repo-analysis" fact base, then lets the inherited view render. Each fact-base
 * value is fetched through a FactBaseURI against one caching wrapper and turned into HTML by the
 * renderer picked for that element. A missing element leaves its key unset.
 */
package com.cydevia.alm.tracker.web.internal.server.portlets;

import com.cydevia.alm.qcentre.util.QueryUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.qcentre.factbase.FactBaseURI;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.serialization.CachedFactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.FactBaseRepository;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;

import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.portals.bridges.velocity.GenericVelocityPortlet;
import org.apache.velocity.context.Context;

public class ProjectOverviewPortlet extends GenericVelocityPortlet {

    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IRepositoryService repositoryService = (IRepositoryService)PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    
    @Override
    public void init(PortletConfig config) throws PortletException {
        super.init(config);        
    }
    
    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        String projectId = CydeviaContext.getCydeviaContext(request).getProjectId();
        Context velocityContext = getContext(request);
        velocityContext.put("projectId", projectId);
        ITrackerProject project = trackerService.getTrackerProject(projectId);
        velocityContext.put("project", project);
        // A null or unresolvable project gets the localized not-available text instead of a
        // repository URL.
        if (project != null && !project.isUnresolvable()) {
            ILocation location = project.getLocation();
            velocityContext.put("svnUrl", repositoryService.getAccessibleURLForLocation(location));
        } else {
        	velocityContext.put("svnUrl", Localization.getString("definition.notAvailable"));
		}
        // Starts from "*:*" (all items in the project), then excludes items that have a resolution
        // or a time point, leaving open, unplanned work.
        int unsechduled = QueryUtils.getItemQuerySize("*:* AND NOT HAS_VALUE:resolution AND NOT HAS_VALUE:timePoint.id", projectId);
        // The keys are spelled "unschedules…", and the template must use that same spelling.
        velocityContext.put("unschedulesWorkItemsCount", new Integer(unsechduled));
        velocityContext.put("unschedulesWorkItemsLink", "LINK_TODO");
        // The time point is whatever the time-points manager reports as nearest for this project
        // id.
        velocityContext.put("timepoint", trackerService.getTimePointsManager().getNearestTimePoint(projectId));
        
        
        // All three lookups below go through this single wrapper.
        CachedFactBaseRepository cachedFactBaseRepository = new CachedFactBaseRepository(FactBaseRepository.getFactBaseRepository());
        // Looks up element "NOC" in the project's "repo-analysis" fact base, and the renderer is
        // chosen from the element itself; "LAT" and "NOU" follow the same pattern.
        IBaseElement noc = new FactBaseURI("repo-analysis", null, projectId, "NOC").getElement(cachedFactBaseRepository);
        if (noc != null) {            
            velocityContext.put("NOC", ElementRendererFactory.getElementRenderer(noc).getHTMLContentLabel(noc));
        }
        IBaseElement lat = new FactBaseURI("repo-analysis", null, projectId, "LAT").getElement(cachedFactBaseRepository);
        if (lat != null) {            
            velocityContext.put("LAT", ElementRendererFactory.getElementRenderer(lat).getHTMLContentLabel(lat));
        }        
        IBaseElement nou = new FactBaseURI("repo-analysis", null, projectId, "NOU").getElement(cachedFactBaseRepository);
        if (nou != null) {            
            velocityContext.put("NOU", ElementRendererFactory.getElementRenderer(nou).getHTMLContentLabel(nou));
        }
        super.doView(request, response);
    }
    
}
