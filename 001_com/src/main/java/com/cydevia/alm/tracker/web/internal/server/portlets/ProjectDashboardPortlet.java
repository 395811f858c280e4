/*
 * Renders the project dashboard portlet. It fills the Velocity context with the current project,
 * two traceability values from the project's "workitems-data" fact base, the test ratio and
 * coverage output, and build statistics, then hands off to the inherited doView, which renders
 * from that context. The project id comes from the request's context. A RuntimeException while
 * reading the fact base is logged and leaves the traceability keys unset, and the later sections
 * still run. Build figures are added only when the project has at least one build artifact.
 */
package com.cydevia.alm.tracker.web.internal.server.portlets;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.qcentre.factbase.renderers.DistributionFormatter;
import com.cydevia.alm.qcentre.factbase.renderers.PercentageFormatter;
import com.cydevia.alm.qcentre.internal.projectscore.TestDataAssembler;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.serialization.FactBaseRepository;
import com.cydevia.qcentre.factbase.tools.render.IElementRenderer;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.IOException;
import java.util.Date;

import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.portals.bridges.velocity.GenericVelocityPortlet;
import org.apache.velocity.context.Context;

public class ProjectDashboardPortlet extends GenericVelocityPortlet {

    /**
     * Both services are looked up once, when the class loads, and are shared by every instance and
     * request.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static final IBuilderService builderService = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);
    
    @Override
    public void init(PortletConfig config) throws PortletException {
        super.init(config);        
    }
    
    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        String projectId = CydeviaContext.getCydeviaContext(request).getProjectId();
        Context velocityContext = getContext(request);
        velocityContext.put("projectId", projectId);
        // Despite its name this is a PercentageFormatter, and it is used only for the builds ratio
        // further down.
        PercentageFormatter distributionFormatter = new PercentageFormatter();
        ITrackerProject project = trackerService.getTrackerProject(projectId);
        velocityContext.put("project", project);
    	try {
    		// One DistributionFormatter turns both traceability elements into HTML labels.
    		IElementRenderer renderer = new DistributionFormatter();
            IFactBase factBase = FactBaseRepository.getFactBaseRepository().loadFactBase("workitems-data", projectId, null, false);
            if (factBase != null) {
            	IValueFactElement tracebilityRC = (IValueFactElement) factBase.findElement("TRACEABILITY-REQUIREMENTS-COMMITS");
    			// Each element is optional, so a missing one leaves its key absent and the
    			// template must cope without it.
    			if (tracebilityRC != null) {
    				String tracebilityRCValue = renderer.getHTMLContentLabel(tracebilityRC);
    				velocityContext.put("tracebilityRC", tracebilityRCValue);
    			}
    			
            	IValueFactElement tracebilityCR = (IValueFactElement) factBase.findElement("TRACEABILITY-COMMITS-REQUIREMENTS");
    			if (tracebilityCR != null) {
    				String tracebilityCRValue = renderer.getHTMLContentLabel(tracebilityCR);
    				velocityContext.put("tracebilityCR", tracebilityCRValue);
    			}
            }
    	} catch (RuntimeException e) {
            // Only RuntimeException is caught here, so the test and build sections below still run
            // after a fact-base failure.
            Logger.getLogger(this).error("Error in dashboard", e);
    	}
        	// These two calls sit outside the try, so an exception from them is not caught by this
        	// method.
        	velocityContext.put("test-results", TestDataAssembler.TestRatio.render(projectId, true));
        	velocityContext.put("test-coverage", TestDataAssembler.TestCoverage.render(projectId, true));        
       
        /* builds */
        String buildURL;
        // Takes the first artifact from the project's list; a null result puts null into the
        // context and skips the whole build section.
        IBuildArtifact buildArtifact = (IBuildArtifact) CollectionsUtil.getFirst(builderService.getBuildArtifactsForProject(project));
        velocityContext.put("buildArtifact", buildArtifact);
        if (buildArtifact != null) {
            // Both queries need a finish time and a descriptor name, and the first also requires
            // an OK status; ok_size is the numerator and all_size the denominator.
            int ok_size = builderService.queryBuilds(project, "buildStatus.type:OK AND HAS_VALUE:finishTime AND HAS_VALUE:buildDescriptorName", "~creationTime").size();
            int all_size = builderService.queryBuilds(project, "HAS_VALUE:finishTime AND HAS_VALUE:buildDescriptorName", "~creationTime").size();
            // With zero finished builds the localized not-available text is shown instead, which
            // avoids dividing by zero.
            if (all_size > 0) {
                buildURL = new StringBuilder("/cydevia/#/project/").append(projectId).append("/builds").toString();
                // The result is a percentage as a double: 3 OK builds out of 4 gives 300 / 4.0 =
                // 75.0. The project's builds page URL is passed twice.
                velocityContext.put("buildsRatio", distributionFormatter.render((100 * ok_size) / (double) all_size, buildURL, buildURL));
            } else {
                velocityContext.put("buildsRatio", Localization.getString("definition.notAvailable"));
            }
            // The window runs from 7*24*3600*1000 = 604,800,000 ms before now up to now, which is
            // seven days.
            String lastDays = trackerService.getDataService().getQueryHelper().fromToDateOnlyQuery(new Date(System.currentTimeMillis() - (7 * 24 * 3600 * 1000L)), new Date());
            // Counts the builds whose startTime falls inside that seven-day window and that have a
            // descriptor name.
            int lastBuilds = builderService.queryBuilds(project, new StringBuilder("startTime:").append(lastDays).append(" AND HAS_VALUE:buildDescriptorName").toString(),
                    "~creationTime").size();
            velocityContext.put("lastBuilds", new Integer(lastBuilds));

        }
        /* end of builds */

        super.doView(request, response);
    }
    
}
