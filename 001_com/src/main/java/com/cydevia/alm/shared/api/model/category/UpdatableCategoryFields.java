package com.cydevia.alm.shared.api.model.category;

import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;

import org.jetbrains.annotations.NotNull;

/**
 * @modelrelated Category
 */
public interface UpdatableCategoryFields extends CategoryFields {

    /**
     *
     * 
     * 
     * @description Name of the category
     * @return static field accessor
     */
    @NotNull
    @Override
    UpdatableStringField name();

    /**
     *
     * 
     * 
     * @description Category description
     * @return static field accessor
     */
    @NotNull
    @Override
    UpdatablePlainTextField description();

}
