/*
 * Stores a URL, a height and a title as portlet preferences and passes them as request attributes
 * to the JSP rendering done by the base class. doView adds the current user and project to the URL
 * as query parameters and fills in display defaults. doEdit passes the stored values unchanged for
 * the edit form. processAction either saves the submitted form values under the same three keys
 * or, on build or calculation requests, starts a build of the current project's first build
 * artifact.
 */
package com.cydevia.portal.server.portlet;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.portal.jetspeed.portlet.JSPPortlet;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public class IFramePortlet extends JSPPortlet {

    /**
     * Request parameter whose presence makes processAction save the submitted URL, height and
     * title; its value is not read.
     */
    public static final String DO_CONFIGURE = "doConfigure";

    /**
     * Key shared by the preference, the form parameter and the request attribute that hold the
     * URL.
     */
    public static final String URL = "url"; //$NON-NLS-1$

    public static final String TITLE = "title"; //$NON-NLS-1$

    public static final String HEIGHT = "height"; //$NON-NLS-1$

    /**
     * Request parameter whose presence starts a build with "_default" as the second runBuild
     * argument.
     */
    public static final String DO_BUILD = "doBuild"; //$NON-NLS-1$

    /**
     * Request parameter whose presence starts a build with "_default" as the third runBuild
     * argument instead of the second.
     */
    public static final String DO_CALCULATION = "doCalculation"; //$NON-NLS-1$

    @Override
    public void doView(RenderRequest request, RenderResponse res) throws IOException, PortletException {
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        String projectId = cydeviaContext.getProjectId();
        String reportID = request.getPreferences().getValue(IFramePortlet.URL, null);
        // A null, empty or blank URL becomes "" below, and no user or project parameter is added
        // to it.
        if (reportID != null && reportID.trim().length() != 0) {
            // The user parameter starts the query when there is none yet, so "r" becomes
            // "r?user=u1" and "r?a=1" becomes "r?a=1&user=u1".
            if (reportID.indexOf("?") == -1) { //$NON-NLS-1$
                reportID += "?user=" + cydeviaContext.getUserId(); //$NON-NLS-1$
            } else {
                reportID += "&user=" + cydeviaContext.getUserId(); //$NON-NLS-1$
            }
            // The project is always joined with "&" because a query now exists; a stored URL
            // containing "skip=project" opts out, so "r?user=u1" with project p1 becomes
            // "r?user=u1&project=p1".
            if (reportID.indexOf("skip=project") == -1 && projectId != null) { //$NON-NLS-1$
                reportID = reportID.trim() + "&project=" + projectId; //$NON-NLS-1$
            }
        } else {
            reportID = ""; //$NON-NLS-1$
        }
        request.setAttribute(URL, reportID);
        String height = request.getPreferences().getValue(IFramePortlet.HEIGHT, null);
        if (height == null) {
            // Default height for viewing; doEdit uses "" instead, so the form shows an empty field
            // rather than this default.
            height = "200"; //$NON-NLS-1$
        }
        request.setAttribute(HEIGHT, height);
        String reportLabel = request.getPreferences().getValue(IFramePortlet.TITLE, null);
        // The portlet title is only replaced when a title is stored; otherwise the container's
        // title stays and the JSP gets "".
        if (reportLabel == null) {
            reportLabel = ""; //$NON-NLS-1$
        } else {
            res.setTitle(reportLabel);
        }
        request.setAttribute(TITLE, reportLabel);
        super.doView(request, res);
    }

    @Override
    public void doEdit(RenderRequest request, RenderResponse res) throws IOException, PortletException {
        String reportID = request.getPreferences().getValue(IFramePortlet.URL, null);
        if (reportID == null) {
            reportID = ""; //$NON-NLS-1$
        }
        request.setAttribute(URL, reportID);
        String height = request.getPreferences().getValue(IFramePortlet.HEIGHT, null);
        if (height == null) {
            height = ""; //$NON-NLS-1$
        }
        request.setAttribute(HEIGHT, height);
        String reportLabel = request.getPreferences().getValue(IFramePortlet.TITLE, null);
        if (reportLabel == null) {
            reportLabel = ""; //$NON-NLS-1$
        } else {
            res.setTitle(reportLabel + " - Edit Parameters"); //$NON-NLS-1$
        }
        request.setAttribute(TITLE, reportLabel);
        super.doEdit(request, res);
    }

    @Override
    public void processAction(ActionRequest request, ActionResponse actionResponse) throws PortletException, IOException {
        // This branch returns after delegating, so a configure request never starts a build even
        // if the build flags are also present.
        String doConfigure = request.getParameter(IFramePortlet.DO_CONFIGURE);
        if (doConfigure != null) {
            // Missing form parameters are stored as null values; store() persists all three
            // preferences together.
            request.getPreferences().setValue(IFramePortlet.URL, request.getParameter(IFramePortlet.URL));
            request.getPreferences().setValue(IFramePortlet.HEIGHT, request.getParameter(IFramePortlet.HEIGHT));
            request.getPreferences().setValue(IFramePortlet.TITLE, request.getParameter(IFramePortlet.TITLE));
            request.getPreferences().store();
            super.processAction(request, actionResponse);
            return;
        }
        
        String doBuild = request.getParameter(IFramePortlet.DO_BUILD);
        if (doBuild != null) {
            CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
            String projectId = cydeviaContext.getProjectId();
            // The project id comes from the request context, and the first build artifact found
            // for that project is the one that is built.
            IProjectService prjService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
            IProject project = prjService.getProject(projectId);
            IBuilderService builderService = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);
            IBuildArtifact artifact = (IBuildArtifact) CollectionsUtil.getFirst(builderService.getBuildArtifactsForProject(project));
            try {
                builderService.runBuild(artifact, "_default", null, null, null, null);
            } catch (GenericBuilderException e) {
                throw new PortletException("runBuild() failed", e);
            }
        }
        
        // Not exclusive with the build branch: if both flags are present, both runBuild calls run
        // in order before the base action handling.
        String doCalculate = request.getParameter(IFramePortlet.DO_CALCULATION);
        if (doCalculate != null) {
            CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
            String projectId = cydeviaContext.getProjectId();
            IProjectService prjService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
            IProject project = prjService.getProject(projectId);
            IBuilderService builderService = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);
            IBuildArtifact artifact = (IBuildArtifact) CollectionsUtil.getFirst(builderService.getBuildArtifactsForProject(project));
            try {
                builderService.runBuild(artifact, null, "_default", null, null, null);
            } catch (GenericBuilderException e) {
                throw new PortletException("runCalculate() failed", e);
            }
        }

        // Reached after build or calculation handling, or when no known flag is present.
        super.processAction(request, actionResponse);
    }

}
