/*
 * Looks up, on the server, the modules in one space of one project. getProjectSpaceModules takes
 * the module manager from the tracker service and resolves the project through the project
 * service. It then passes both, with the space path, to ModulesDataProvider.getModules. All of
 * this runs inside the data service's doOutsideBaseline call.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// ATTENTION Module dataset is getting in ModulesDataProvider
@GwtIncompatible
class ProjectSpaceModulesLoader {
    /**
     * All three services are looked up once, when the class is initialized, and are shared by
     * every instance.
     */
    private static final IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    private static final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static final IProjectService projectService = (IProjectService) PlatformContext.getPlatform()
            .lookupService(IProjectService.class);

    private String projectId;
    private String spacePath;

    public ProjectSpaceModulesLoader(@Nullable String projectId, @Nullable String spacePath) {
        this.projectId = projectId;
        this.spacePath = spacePath;
    }

    @NotNull
    public List<JSModule> getProjectSpaceModules() {
        // The lookup runs inside doOutsideBaseline, and its result is returned unchanged.
        return dataService.doOutsideBaseline(new RunnableWEx<List<JSModule>>() {
            @Override
            public List<JSModule> runWEx() throws Exception {
                IModuleManager moduleManager = trackerService.getModuleManager();
                // The project is resolved only when the method runs, not in the constructor, so
                // each call looks it up again.
                IProject project = projectService.getProject(projectId);
                // A null path is passed on as the empty string; for example, new
                // ProjectSpaceModulesLoader("p", null) queries space "" of project "p".
                String space = spacePath != null ? spacePath : "";

                return ModulesDataProvider.getModules(moduleManager, project, space, true);
            }
        });
    }

}
