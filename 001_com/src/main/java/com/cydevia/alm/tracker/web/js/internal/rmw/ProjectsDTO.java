/*
 * Carries the project list back from the server for LazyProjects when the work item data service
 * is not used. initialize runs ProjectsLoader and stores its result, and getProjects returns null
 * until then. GWT serialization uses the implicit no-argument constructor.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.portal.shared.JSProject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProjectsDTO implements CanBeInitializedOnServer {
    private static final long serialVersionUID = 2110812872853853525L;

    private List<JSProject> projects;

    @Nullable
    public List<JSProject> getProjects() {
        return this.projects;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        ProjectsLoader projectsLoader = new ProjectsLoader();
        this.projects = projectsLoader.getProjects();
    }

}
