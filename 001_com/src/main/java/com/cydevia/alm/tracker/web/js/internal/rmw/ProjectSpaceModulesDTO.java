/*
 * Carries a project id and a space path to the server, where initialize fills the module list
 * through ProjectSpaceModulesLoader. The list then travels back and is read through
 * getProjectSpaceModules, which returns null until initialize has run. Both ids may be null; the
 * loader supplies the fallback for the path.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProjectSpaceModulesDTO implements CanBeInitializedOnServer {
    private static final long serialVersionUID = -5901615566571186661L;

    private String projectId;
    private String spacePath;
    private List<JSModule> projectSpaceModules;

    @SuppressWarnings("unused")
    private ProjectSpaceModulesDTO() {
        // for GWT
    }

    public ProjectSpaceModulesDTO(@Nullable String projectId, @Nullable String spacePath) {
        this.projectId = projectId;
        this.spacePath = spacePath;
    }

    @Nullable
    public List<JSModule> getProjectSpaceModules() {
        return this.projectSpaceModules;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        ProjectSpaceModulesLoader projectSpaceModulesLoader = new ProjectSpaceModulesLoader(projectId, spacePath);
        this.projectSpaceModules = projectSpaceModulesLoader.getProjectSpaceModules();
    }

}
