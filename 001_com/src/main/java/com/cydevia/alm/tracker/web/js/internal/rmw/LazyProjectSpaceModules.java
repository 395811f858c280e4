/*
 * Keeps the document list for one project space and loads it from the server at most once.
 * loadFromServer answers from memory once a list has arrived; otherwise it sends a request through
 * the universal service and stores the reply before passing it on.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UniversalServiceAsync;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LazyProjectSpaceModules {
    private UiContext context;
    private String projectId;
    private String spacePath;
    /**
     * Null means not loaded yet; an empty list counts as loaded.
     */
    private List<JSModule> loadedModules = null;

    public LazyProjectSpaceModules(@NotNull UiContext context, @NotNull String projectId, @Nullable String spacePath) {
        this.context = context;
        this.projectId = projectId;
        this.spacePath = spacePath;
    }

    @NotNull
    public String getProjectId() {
        return this.projectId;
    }

    @NotNull
    public String getSpacePath() {
        return this.spacePath;
    }

    public boolean isLoadedModules() {
        if (this.loadedModules != null) {
            return true;
        }
        return false;
    }

    @Nullable
    public List<JSModule> getLoadedModules() {
        return this.loadedModules;
    }

    private void setLoadedModules(@Nullable List<JSModule> loadedModules) {
        this.loadedModules = loadedModules;
    }

    /**
     * If the server returns a null list, nothing is stored, so the next call sends the request
     * again. Calls made before the first reply arrives each send their own request.
     */
    public void loadFromServer(@NotNull final AsyncCallback<List<JSModule>> callback) {
        if (this.isLoadedModules()) {
            callback.onSuccess(this.getLoadedModules());
        } else {
            ProjectSpaceModulesDTO projectSpaceModulesDTO = new ProjectSpaceModulesDTO(this.projectId, this.spacePath);
            this.getUniversalService().initialize(projectSpaceModulesDTO, new RPCSimpleCallback<ProjectSpaceModulesDTO>(callback) {
                @Override
                public void handleSuccess(ProjectSpaceModulesDTO projectSpaceModulesDTO) {
                    setLoadedModules(projectSpaceModulesDTO.getProjectSpaceModules());
                    callback.onSuccess(getLoadedModules());
                }
            });
        }
    }

    @NotNull
    private UniversalServiceAsync getUniversalService() {
        return this.context.service().universalService();
    }
}
