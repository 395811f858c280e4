/*
 * Lets callers pick a planning constraint field by enum constant instead of calling the accessor.
 * Each constant's get calls the PlanningConstraintFields method of the same name, so
 * valueOf("date").get(fields) returns fields.date().
 */
package com.cydevia.alm.shared.api.model.pc;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum PlanningConstraintFieldsEnum implements FieldAccessor<PlanningConstraintFields> {
    date {
        @NotNull
        @Override
        public Field get(@NotNull PlanningConstraintFields fields) {
            return fields.date();
        }
    },
    constraint {
        @NotNull
        @Override
        public Field get(@NotNull PlanningConstraintFields fields) {
            return fields.constraint();
        }
    },
}
