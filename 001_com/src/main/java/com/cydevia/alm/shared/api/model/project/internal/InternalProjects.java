/*
 * Projects collection whose selector yields InternalProject, with a query for the ids of the
 * projects the user can see.
 */
package com.cydevia.alm.shared.api.model.project.internal;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.project.ProjectSelector;
import com.cydevia.alm.shared.api.model.project.Projects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalProjects extends Projects {
    @NotNull
    @Override
    ProjectSelector<InternalProject> getBy();

    /**
     * The scope may be null; the result is never null, though it may contain no ids.
     */
    @NotNull
    Iterable<String> getProjectIdsVisibleToUserIn(@Nullable Scope scope);
}
