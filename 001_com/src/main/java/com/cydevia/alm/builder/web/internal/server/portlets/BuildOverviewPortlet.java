/*
 * Fills the Velocity context for a project's build overview view. It resolves the project from the
 * current portal context and takes the first build artifact that the builder service lists for
 * that project. Only when such an artifact exists does it look up a finished build and the URLs of
 * that build's result folder. The builder service is looked up from the platform once, when the
 * class is initialised, and every request shares it. Action requests are not handled here; they
 * are passed on to preferences processing.
 */
package com.cydevia.alm.builder.web.internal.server.portlets;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.jetspeed.context.CydeviaContext;

import java.io.IOException;
import java.util.Collection;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.portals.bridges.velocity.GenericVelocityPortlet;
import org.apache.velocity.context.Context;

public class BuildOverviewPortlet extends GenericVelocityPortlet {

    @SuppressWarnings({ "unchecked" })
    private static final IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);

    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        final Context context = getContext(request);

        String projectId = CydeviaContext.getCydeviaContext(request).getProjectId();
        IProject project = ProjectUtils.getProject(projectId);
        context.put("project", project);
        context.put("projectId", projectId);

        // Only the first element of the artifact collection is used; when it is null, no build is
        // looked up and the template gets a null "buildArtifact".
        IBuildArtifact buildArtifact = (IBuildArtifact) CollectionsUtil.getFirst(builderService.getBuildArtifactsForProject(project));
        context.put("buildArtifact", buildArtifact);
        if (buildArtifact != null) {

            IBuild build = null;

            // Asks for builds whose status is OK or OK with failures and that have both a finish
            // time and a descriptor name, ordered by the "~creationTime" key. The loop keeps the
            // first resolvable build with a descriptor name, so for [unresolvable X, Y] it picks
            // Y.
            Collection<IBuild> builds = builderService.queryBuilds(project,
                    "(buildStatus.type:" + IBuildStatus.BuildStatusType.STATUS_TYPE_OK + " OR buildStatus.type:" +
                    IBuildStatus.BuildStatusType.STATUS_TYPE_OK_WITH_FAILURES + ") " +
                    "AND HAS_VALUE:finishTime AND HAS_VALUE:buildDescriptorName", "~creationTime");
            for (IBuild b : builds) {
                if (b.isUnresolvable() || b.getBuildDescriptorName() == null) {
                    continue;
                }
                build = b;
                break;
            }
            // Stored even when no build matched; the two URL keys are added only when a build was
            // found.
            context.put("build", build);
            if (build != null) {

                // The log and base URLs are built from the build's BIR location path under the
                // fixed "/cydevia/bir" prefix; for a path "/a/b" the log URL is
                // "/cydevia/bir/a/b/log".
                String baseDirUrl = "/cydevia/bir" + build.getBIRLocation().getLocationPath();

                context.put("logUrl", baseDirUrl + "/log");
                context.put("baseDirUrl", baseDirUrl);
            }
        }

        // The superclass renders from the context filled above, so every put must happen before
        // this call.
        super.doView(request, response);
    }

    @Override
    public void processAction(ActionRequest request, ActionResponse actionResponse) throws PortletException, IOException {
        processPreferencesAction(request, actionResponse);
    }

}
