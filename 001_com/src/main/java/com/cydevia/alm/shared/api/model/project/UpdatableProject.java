/*
 * Editable project that combines Project with the updatable model base and returns writable fields
 * from fields().
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

import org.jetbrains.annotations.NotNull;

public interface UpdatableProject extends Project, UpdatableModelObjectBase<Project, ProjectReference> {
    @NotNull
    @Override
    UpdatableProjectFields fields();

}
