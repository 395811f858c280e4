/*
 * Builds the project list sent to the client. Inside doOutsideBaseline it searches projects
 * through the project service and converts each one to a JSProject with PObjectDataProvider. It
 * then clears the URI, sets the create flag when the tracker policy allows both work item and
 * document creation in the project's context, and calls forget on the source project.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@GwtIncompatible
class ProjectsLoader {
    /**
     * Services are looked up once, when the class is initialized, and shared by every instance.
     */
    private static final IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    private static final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static final IProjectService projectService = (IProjectService) PlatformContext.getPlatform()
            .lookupService(IProjectService.class);

    @NotNull
    public List<JSProject> getProjects() {
        return dataService.doOutsideBaseline(new RunnableWEx<List<JSProject>>() {
            @Override
            public List<JSProject> runWEx() throws Exception {
                List<JSProject> jsProjects = new LinkedList<JSProject>();
                // The policy is fetched once and reused for every project in the loop.
                ITrackerPolicy trackerPolicy = trackerService.getTrackerPolicy();

                IPObjectList<IProject> projects = projectService.searchProjects("", "name");

                for (IProject project : projects) {
                    IContextId contextId = project.getContextId();
                    // The cast fails with ClassCastException if transformInstance returns anything
                    // other than a JSProject for this project.
                    JSProject jsProject = (JSProject) PObjectDataProvider.transformInstance(project, null, true, null, null, true, false, null);
                    jsProject.setUri(null);

                    // Both checks use the project's own context id. A project that allows only one
                    // kind of creation is still listed, just without the flag.
                    if (trackerPolicy.canCreateWorkItems(contextId) && trackerPolicy.canCreateDocument(contextId)) {
                        jsProject.setCanCreateWiAndDoc();
                    }

                    jsProjects.add(jsProject);

                    // forget runs last because the conversion and the policy checks above both
                    // read from the project.
                    project.forget();
                }
                return jsProjects;
            }
        });
    }

}
