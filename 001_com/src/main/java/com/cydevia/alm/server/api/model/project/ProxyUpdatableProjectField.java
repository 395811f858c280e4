/*
 * Lets a project reference field be set through a ProjectSelector. Each call to set returns a new
 * selector whose final step resolves the chosen reference to a Project in this field's
 * transaction, stores it with the base set(Project), and returns it.
 */
package com.cydevia.alm.server.api.model.project;

import com.cydevia.alm.server.api.model.fields.ProxyObjectReferenceField;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.project.ProjectReference;
import com.cydevia.alm.shared.api.model.project.ProjectSelector;
import com.cydevia.alm.shared.api.model.project.UpdatableProjectField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public final class ProxyUpdatableProjectField extends ProxyObjectReferenceField<Project, ProjectReference, ProjectSelector<Project>> implements UpdatableProjectField {
    public ProxyUpdatableProjectField(@NotNull String id, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Override
    @NotNull
    public ProjectSelector<Project> set() {
        return new ProjectSelectorImpl<Project>() {
            @Override
            @NotNull
            public Project reference(@NotNull ProjectReference selected) {
                // The reference is resolved first, so the field stores a Project, and the same
                // project is the selector's result.
                Project project = selected.getOriginal(transaction);
                set(project);
                return project;
            }
        };
    }
}
