/*
 * Project collection whose getBy narrows the selector to one that yields Project or a subtype.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.ModelObjectsBase;

import org.jetbrains.annotations.NotNull;

public interface Projects extends ModelObjectsBase<Project, ProjectReference> {

    @Override
    @NotNull
    ProjectSelector<? extends Project> getBy();

}
