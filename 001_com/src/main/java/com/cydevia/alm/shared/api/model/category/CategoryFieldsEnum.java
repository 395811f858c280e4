package com.cydevia.alm.shared.api.model.category;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * All fields of the Category API object.
 */
public enum CategoryFieldsEnum implements FieldAccessor<CategoryFields> {

    /**
     * {@link CategoryFields#id()} - System unique identifier of category in a context of the
     * context location (other category can have same id in different file)
     */
    id {
        // Each constant maps a field name to its accessor, so fields can be reached by enum value
        // instead of a direct call.
        @Override
        @NotNull
        public Field get(@NotNull CategoryFields fields) {
            // Must return the same accessor as CategoryFields.id(); the enum is only a lookup over
            // that interface.
            return fields.id();
        }
    },
    /**
     * {@link CategoryFields#name()} - Name of the category
     */
    name {
        @Override
        @NotNull
        public Field get(@NotNull CategoryFields fields) {
            return fields.name();
        }
    },
    /**
     * {@link CategoryFields#description()} - Category description
     */
    description {
        @Override
        @NotNull
        public Field get(@NotNull CategoryFields fields) {
            return fields.description();
        }
    },
    /**
     * {@link CategoryFields#project()} - Location of the category
     */
    project {
        @Override
        @NotNull
        public Field get(@NotNull CategoryFields fields) {
            // Declared last although project() comes second in CategoryFields; code relying on
            // ordinal() sees this order.
            return fields.project();
        }
    }

}
