/*
 * Category selector whose ids method picks one category by project id and category id.
 */
package com.cydevia.alm.shared.api.model.category;

import com.cydevia.alm.shared.api.model.ModelObjectSelector;

import org.jetbrains.annotations.NotNull;

public interface CategorySelector<T> extends ModelObjectSelector<T, CategorySelector<T>, CategoryReference> {

    @NotNull
    T ids(@NotNull String projectId, @NotNull String id);

}
