/*
 * Keeps a project's spaces and each space's document list, loading both lazily. Outside document
 * mode the constructor stores a single localized pseudo-space, so loadFromServer never contacts
 * the server. Document lists live in LazyProjectSpaceModules objects, and one object per space
 * path is reused.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UniversalServiceAsync;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;
import com.cydevia.portal.shared.JSSpace;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LazyProjectSpaces {
    private UiContext context;
    private String projectId;
    private List<JSSpace> loadedSpaces = null;

    /**
     * Keyed by space path; a null path is a valid key, since HashMap accepts it, and covers the
     * pseudo-space.
     */
    private Map<String, LazyProjectSpaceModules> projectSpaceModulesCache = new HashMap<String, LazyProjectSpaceModules>();

    public LazyProjectSpaces(@NotNull UiContext context, @NotNull String projectId, boolean documentMode) {
        this.context = context;
        this.projectId = projectId;

        // The pseudo-space has a null path, so asking for its documents uses the null cache key.
        if (!documentMode) {
            // Single pseudo-space for modules, no loading needed
            List<JSSpace> loadedSpaces = new LinkedList<JSSpace>();
            loadedSpaces.add(new JSSpace(Localization.getString("definition.modules"), null));
            this.setLoadedSpaces(loadedSpaces);
        }
    }

    @NotNull
    public String getProjectId() {
        return this.projectId;
    }

    public boolean isLoadedSpaces() {
        if (this.loadedSpaces != null) {
            return true;
        }
        return false;
    }

    @Nullable
    public List<JSSpace> getLoadedSpaces() {
        return this.loadedSpaces;
    }

    private void setLoadedSpaces(@Nullable List<JSSpace> loadedSpaces) {
        this.loadedSpaces = loadedSpaces;
    }

    /**
     * Answers from memory when spaces exist. Otherwise it requests them and stores the reply; a
     * null reply leaves the spaces unloaded, so later calls ask again.
     */
    public void loadFromServer(@NotNull final AsyncCallback<List<JSSpace>> callback) {
        if (this.isLoadedSpaces()) {
            callback.onSuccess(this.getLoadedSpaces());
        } else {
            ProjectSpacesDTO projectSpacesDTO = new ProjectSpacesDTO(this.projectId);
            this.getUniversalService().initialize(projectSpacesDTO, new RPCSimpleCallback<ProjectSpacesDTO>(callback) {
                @Override
                public void handleSuccess(ProjectSpacesDTO projectSpacesDTO) {
                    setLoadedSpaces(projectSpacesDTO.getProjectSpaces());
                    callback.onSuccess(getLoadedSpaces());
                }
            });
        }
    }

    /**
     * Creating the object sends no request; documents load only when its loadFromServer is called.
     * Repeated calls for the same path return the same object and so share its loaded list.
     */
    @NotNull
    public LazyProjectSpaceModules getProjectSpaceModules(@Nullable String spacePath) {
        //cache modules per space
        LazyProjectSpaceModules projectSpaceModules = projectSpaceModulesCache.get(spacePath);
        if (projectSpaceModules != null) {
            return projectSpaceModules;
        }
        projectSpaceModules = new LazyProjectSpaceModules(this.context, this.projectId, spacePath);
        projectSpaceModulesCache.put(spacePath, projectSpaceModules);
        return projectSpaceModules;
    }

    @NotNull
    private UniversalServiceAsync getUniversalService() {
        return this.context.service().universalService();
    }
}
