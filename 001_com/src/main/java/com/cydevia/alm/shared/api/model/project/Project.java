/*
 * Common contract for read-only and updatable projects. It narrows the model base's return types
 * to project-specific ones: an updatable form bound to a write transaction, a label, project
 * fields and the older IProject API.
 */
package com.cydevia.alm.shared.api.model.project;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;

import org.jetbrains.annotations.NotNull;

/*
 * Common base interface for read-only and updatable Projects.
 */
public interface Project extends ModelObjectBase<Project, ProjectReference> {
    @Override
    @NotNull
    UpdatableProject getUpdatable(@NotNull WriteTransaction transaction);

    @Override
    @NotNull
    String label();

    @Override
    @NotNull
    ProjectFields fields();

    /**
     * Marked GwtIncompatible, so GWT leaves it out of client-side code, and only server-side
     * callers can reach the older API.
     */
    @Override
    @GwtIncompatible
    @NotNull
    IProject getOldApi();
}
