/*
 * Carries a project id to the server, where initialize fills the space list through
 * ProjectSpacesLoader. getProjectSpaces reads the list back on the client and returns null until
 * initialize has run.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.portal.shared.JSSpace;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProjectSpacesDTO implements CanBeInitializedOnServer {
    private static final long serialVersionUID = 3970826443130721807L;

    private String projectId;
    private List<JSSpace> projectSpaces;

    @SuppressWarnings("unused")
    private ProjectSpacesDTO() {
        // for GWT
    }

    public ProjectSpacesDTO(@Nullable String projectId) {
        this.projectId = projectId;
    }

    @Nullable
    public List<JSSpace> getProjectSpaces() {
        return this.projectSpaces;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Unlike the module DTO, this one passes the transaction on, because the loader reads
        // spaces through it.
        ProjectSpacesLoader projectSpacesLoader = new ProjectSpacesLoader(transaction, projectId);
        this.projectSpaces = projectSpacesLoader.getProjectSpaces();
    }

}
