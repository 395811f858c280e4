package com.cydevia.alm.shared.api.model.category;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

import org.jetbrains.annotations.NotNull;

/**
 * @modelrelated Category
 */
public interface UpdatableCategory
        extends Category, UpdatableModelObjectBase<Category, CategoryReference> {

    /**
     *
     *
     * @modelrelated / id
     * @return field accessor
     */
    @Override
    @NotNull
    UpdatableCategoryFields fields();

    /**
     * Deletes this category.
     *
     * @operationrelated
     */
    void delete();

}
