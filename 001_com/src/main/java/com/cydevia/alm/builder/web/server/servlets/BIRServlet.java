/*
 * Serves browsing and download of the directory named by the "BIRDir" system property, but only
 * after permission checks on each GET. init installs BIRResourceNamesCollector so the "projects"
 * listing shows only permitted projects. getRelativePath maps "project/<id>/..." URLs onto that
 * project's own location, while doGet checks the unmapped path against the tracker policy and then
 * against the project's or the root group's permissions before handing over to DefaultServlet.
 * hasBuildsPermissions is shared with the collector.
 */
package com.cydevia.alm.builder.web.server.servlets;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.security.IBuildsPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.portal.tomcat.CydeviaResourcesRoot;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class BIRServlet extends ListingServlet {
    private static final long serialVersionUID = 7753690761299366083L;

    @Override
    public void init() throws ServletException {
        super.init();
        // The filtering collector is installed only when the resources root is a
        // CydeviaResourcesRoot; otherwise listings stay unfiltered.
        if (resources instanceof CydeviaResourcesRoot) {
            ((CydeviaResourcesRoot) resources).setResourceNamesCollector(new BIRResourceNamesCollector());
        }
    }
    
    @NotNull
    private static IBuilderService getBuilderService() {
        return PlatformContext.getPlatform().lookupService(IBuilderService.class);
    }
    
    @NotNull
    private static ITrackerService getTrackerService() {
        return PlatformContext.getPlatform().lookupService(ITrackerService.class);
    }

    @Override
    protected String getBasePath() {
        return System.getProperty("BIRDir");
    }

    @Override
    protected String getRelativePath(HttpServletRequest request) {
        // Example: "project/alpha/x/y" becomes project alpha's location with "x/y" appended, and
        // other paths are returned unchanged.
        ILocation location = Location.getLocation(super.getRelativePath(request));
        if (location.getComponentCount() > 1 && location.getComponent(0).equals("project")) {
            String projectId = location.getComponent(1);
            IProject project = ProjectUtils.getProject(projectId);
            location = project.getLocation().append(location.removeFirstComponents(2));
        }
        return location.getLocationPath();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        if (!getTrackerService().getTrackerPolicy().canUseBuilds()) { 
            sendError(response);
            return; 
        }

        // Checks use the path before getRelativePath maps it, so "project/<id>" is still seen by
        // its prefix here.
        ILocation location = Location.getLocation(super.getRelativePath(request));
        // This is 0 only when the path starts with "projects", and -1 when "projects" is absent.
        int projectsIndex = location.getComponents().indexOf("projects");
        
        if (location.getComponentCount() > 1 && location.getComponent(0).equals("project")) {
            IProject project = ProjectUtils.getProject(location.getComponent(1));
            if (project.isUnresolvable()
                    || !hasBuildsPermissions(project.getContextId())) {
                sendError(response);
                return;
            }
        } else if (projectsIndex != 0) {
            IContextId contextId = ProjectUtils.getProjectGroup("/").getContextId();
            if (!hasBuildsPermissions(contextId)) {
                sendError(response);
                return;
            }
        } else {
            // If the path is only "projects" and this yields null, the listing is allowed through,
            // and BIRResourceNamesCollector then filters its entries.
            String projectId = location.getComponent(projectsIndex + 1);
    
            if (projectId != null) {
                IProject project = ProjectUtils.getProject(projectId);
                if (project.isUnresolvable() 
                        || !hasBuildsPermissions(project.getContextId())) {
                    sendError(response);
                    return;
                }
            }
        }

        super.doGet(request, response);
    }

    /**
     * Answers with 401 and a localized message instead of revealing whether the resource exists.
     */
    private void sendError(@NotNull HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Localization.getString("core.message.unauthorized.bir.access"));
    }
    
    /**
     * Both reading builds and downloading from the BIR must be granted in the context, and either
     * one alone gives false.
     */
    public static boolean hasBuildsPermissions(@NotNull IContextId contextId) {
        IBuildsPolicy buildsPolicy = getBuilderService().getBuildsPolicy();
        if (buildsPolicy.canReadBuild(contextId) && buildsPolicy.canDownloadFromBIR(contextId)) {
            return true;
        }
        return false;
    }
}
