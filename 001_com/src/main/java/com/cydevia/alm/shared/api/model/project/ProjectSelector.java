/*
 * Project selector whose id method yields the result T for the project with that id.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.ModelObjectSelector;

import org.jetbrains.annotations.NotNull;

public interface ProjectSelector<T> extends ModelObjectSelector<T, ProjectSelector<T>, ProjectReference> {
    @NotNull
    T id(@NotNull String id);

}
