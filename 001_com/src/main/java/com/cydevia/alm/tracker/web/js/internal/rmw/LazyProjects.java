/*
 * Caches the project list for client-side code and hands out one space holder per project and
 * mode. loadFromServer answers from the cache once a non-null list has been stored. Otherwise it
 * either has the universal service initialize a ProjectsDTO on the server, or asks the work item
 * data service for projects where documents can be created. Both paths store the result through
 * setLoadedProjects, which keeps the list and the id map in step. getProjectSpaces creates each
 * LazyProjectSpaces on first request and keeps it for the life of this object.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UniversalServiceAsync;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LazyProjects {
    /**
     * Passed to every LazyProjectSpaces created here and used to reach both RPC services.
     */
    private UiContext context;
    /**
     * Fixed at construction; picks which server call loadFromServer makes.
     */
    private boolean useWorkItemDataService;
    /**
     * Null means not loaded yet, and isLoadedProjects tests only that, so a loaded empty list
     * still counts as loaded and is served from the cache.
     */
    private List<JSProject> loadedProjects = null;
    /**
     * Rebuilt only in setLoadedProjects; if two projects share an id, the later one in the list
     * wins.
     */
    private Map<String, JSProject> loadedProjectsMap = new HashMap<String, JSProject>();
    /**
     * Kept apart from the module cache because document-mode and module-mode holders differ in the
     * third constructor argument.
     */
    private Map<String, LazyProjectSpaces> projectDocumentSpacesCache = new HashMap<String, LazyProjectSpaces>();
    private Map<String, LazyProjectSpaces> projectModuleSpacesCache = new HashMap<String, LazyProjectSpaces>();

    public LazyProjects(@NotNull UiContext context, boolean useWorkItemDataService) {
        this.context = context;
        this.useWorkItemDataService = useWorkItemDataService;
    }

    public boolean isLoadedProjects() {
        if (loadedProjects != null) {
            return true;
        }
        return false;
    }

    @Nullable
    public List<JSProject> getLoadedProjects() {
        return loadedProjects;
    }

    @Nullable
    public JSProject getLoadedProject(@Nullable String projectId) {
        // Returns null before loading and for ids not in the list.
        return loadedProjectsMap.get(projectId);
    }

    private void setLoadedProjects(@Nullable List<JSProject> loadedProjects) {
        this.loadedProjects = loadedProjects;
        // Cleared first so ids from a previously stored list cannot survive a reload.
        loadedProjectsMap.clear();
        // Storing null resets the object to not loaded and leaves the map empty.
        if (loadedProjects != null) {
            for (JSProject project: loadedProjects) {
                loadedProjectsMap.put(project.getId(), project);
            }
        }
    }

    public void loadFromServer(@NotNull final AsyncCallback<List<JSProject>> callback) {
        // A cache hit calls back before this method returns, while a miss calls back later from
        // the RPC handler. Calls made before the first answer arrives each send a request, and the
        // last answer stored replaces the earlier ones.
        if (isLoadedProjects()) {
            callback.onSuccess(getLoadedProjects());
            return;
        }

        if (!useWorkItemDataService) {
            ProjectsDTO projectsDTO = new ProjectsDTO();
            getUniversalService().initialize(projectsDTO, new RPCSimpleCallback<ProjectsDTO>(callback) {
                @Override
                public void handleSuccess(ProjectsDTO projectsDTO) {
                    // getProjects may be null, which leaves the cache unloaded so the next call
                    // asks the server again.
                    setLoadedProjects(projectsDTO.getProjects());
                    callback.onSuccess(getLoadedProjects());
                }
            });
        } else {
            IScope scope = new ProjectGroupScope("");
            getWorkItemDataService().getProjectsWhereCanCreateDocuments(scope, new RPCSimpleCallback<ArrayList<JSProject>>(callback) {
                @Override
                public void handleSuccess(ArrayList<JSProject> projects) {
                    // Every project from this call gets the flag, whereas on the other path
                    // ProjectsLoader sets it only when both policy checks pass.
                    setCanCreateWiAndDoc(projects);
                    setLoadedProjects(projects);
                    callback.onSuccess(getLoadedProjects());
                }
            });
        }
    }

    private void setCanCreateWiAndDoc(ArrayList<JSProject> projects) {
        for (JSProject project : projects) {
            project.setCanCreateWiAndDoc();
        }
    }

    @NotNull
    public LazyProjectSpaces getProjectSpaces(@NotNull String projectId, boolean documentMode) {
        // For example, getProjectSpaces("p", true) returns the same instance on each call, while
        // getProjectSpaces("p", false) returns a separate one.
        if (documentMode) {
            LazyProjectSpaces projectSpaces = projectDocumentSpacesCache.get(projectId);
            if (projectSpaces != null) {
                return projectSpaces;
            }
            projectSpaces = new LazyProjectSpaces(context, projectId, true);
            projectDocumentSpacesCache.put(projectId, projectSpaces);
            return projectSpaces;
        } else {
            LazyProjectSpaces projectSpaces = projectModuleSpacesCache.get(projectId);
            if (projectSpaces != null) {
                return projectSpaces;
            }
            projectSpaces = new LazyProjectSpaces(context, projectId, false);
            projectModuleSpacesCache.put(projectId, projectSpaces);
            return projectSpaces;
        }
    }

    @NotNull
    private UniversalServiceAsync getUniversalService() {
        return context.service().universalService();
    }

    @NotNull
    private WorkItemDataServiceAsync getWorkItemDataService() {
        return context.service().workItems();
    }
}
