package com.cydevia.alm.shared.api.model.category;

import com.cydevia.alm.shared.api.model.fields.IterableField;

/**
 * @modelrelated Category
 */
public interface CategoriesField extends IterableField<Category> {
    // Marker interface
}
