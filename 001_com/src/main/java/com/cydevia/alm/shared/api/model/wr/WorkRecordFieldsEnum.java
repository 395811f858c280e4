/*
 * Names each work record field as an enum constant whose get method picks the matching accessor
 * from a WorkRecordFields instance, letting callers choose a field by constant or by its name
 * instead of calling accessors directly.
 */
package com.cydevia.alm.shared.api.model.wr;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum WorkRecordFieldsEnum
        implements
        FieldAccessor<WorkRecordFields> {
    /**
     * Constant names match the accessor names, so valueOf("timeSpent").get(fields) returns
     * fields.timeSpent(); renaming a constant changes the name it is looked up by.
     */
    id {
        @Override
        @NotNull
        public Field get(@NotNull WorkRecordFields fields) {
            return fields.id();
        }
    },
    project {
        @Override
        @NotNull
        public Field get(@NotNull WorkRecordFields fields) {
            return fields.project();
        }
    },
    user {
        @Override
        @NotNull
        public Field get(@NotNull WorkRecordFields fields) {
            return fields.user();
        }
    },
    date {
        @Override
        @NotNull
        public Field get(@NotNull WorkRecordFields fields) {
            return fields.date();
        }
    },
    timeSpent {
        @Override
        @NotNull
        public Field get(@NotNull WorkRecordFields fields) {
            return fields.timeSpent();
        }
    },
    comment {
        @Override
        @NotNull
        public Field get(@NotNull WorkRecordFields fields) {
            return fields.comment();
        }
    },
    type {
        @Override
        @NotNull
        public Field get(@NotNull WorkRecordFields fields) {
            return fields.type();
        }
    },

}
