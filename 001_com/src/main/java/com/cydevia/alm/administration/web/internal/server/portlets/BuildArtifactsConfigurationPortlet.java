/*
 * Adds a reload-build-artifacts action on top of the inherited file configuration portlet. doView
 * publishes the action's parameter name and localized title to the Velocity context before the
 * inherited rendering runs. processAction runs the reload when that parameter arrives and then
 * always hands the request to the inherited handling. The reload asks the builder service to
 * reload configuration for the current project and leaves a success message in the portlet session
 * for a later render.
 */
package com.cydevia.alm.administration.web.internal.server.portlets;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.context.Context;

public class BuildArtifactsConfigurationPortlet extends FileConfigurationPortlet{
	public static final String FORCE_CONFIGURATION_RELOAD = "forceConfigurationReload";
	/**
	 * Localized once, when the class is initialized, not per request.
	 */
	public static final String FORCE_CONFIGURATION_RELOAD_TITLE = Localization.getString("administration.building.label.reloadArtifacts");

	@Override
	public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		Context context = getContext(request);
		context.put("actionName", FORCE_CONFIGURATION_RELOAD);
		context.put("actionTitle", FORCE_CONFIGURATION_RELOAD_TITLE);
		super.doView(request, response);
	}
	
	private static IBuilderService getBuilderService() {
		return PlatformContext.getPlatform().lookupService(IBuilderService.class);
	}
	
	@Override
    public void processAction(ActionRequest request, ActionResponse actionResponse) throws PortletException, IOException {
		// Only the parameter's presence matters: any value, even an empty one, triggers the
		// reload, and the inherited action still runs afterwards.
		String forceConfigurationReload = request.getParameter(FORCE_CONFIGURATION_RELOAD);
		if (forceConfigurationReload != null) {
			forceConfigurationReload(request, actionResponse);
        }
        super.processAction(request, actionResponse);
	}

	public void forceConfigurationReload(ActionRequest request, ActionResponse actionResponse) {
		CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
		// Without a project id in the request context nothing is reloaded and no message is
		// written.
		if (cydeviaContext.getProjectId() != null) {
			IProject project = ProjectUtils.getProject(cydeviaContext.getProjectId());
			try {
				getBuilderService().forceConfigurationReload(project);
				PortletSession session = request.getPortletSession();
				HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
				builder.text(builder.context().localization().getString("administration.building.message.buildArtifactConfigurationReloaded"));
				AdministrationPolicy.writeMessage(builder, false, session);
			} catch (GenericBuilderException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
