package com.cydevia.alm.shared.api.model.category;

import com.cydevia.alm.shared.api.model.CanCreateModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;

import org.jetbrains.annotations.NotNull;

public interface Categories extends
        ModelObjectsBase<Category, CategoryReference>,
        CanCreateModelObject<CategorySelector<UpdatableCategory>> {

    /**
     * Returns always valid current selector.
     *
     * @usertask Use this method to compose custom object selector. Avoid overriding
     *           this method in custom API implementations.
     *
     * @return always valid current selector
     */
    @NotNull
    @Override
    CategorySelector<? extends Category> getBy();

}
