/*
 * Lets callers pick one of the three step result fields by enum value or by name; each constant's
 * get() calls the accessor of the same name, so comment.get(fields) returns fields.comment().
 */
package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum TestStepResultFieldsEnum implements FieldAccessor<TestStepResultFields> {
    result {
        @NotNull
        @Override
        public Field get(@NotNull TestStepResultFields fields) {
            return fields.result();
        }
    },
    comment {
        @NotNull
        @Override
        public Field get(@NotNull TestStepResultFields fields) {
            return fields.comment();
        }
    },
    /**
     * Last constant, so its ordinal is 2.
     */
    attachments {
        @NotNull
        @Override
        public Field get(@NotNull TestStepResultFields fields) {
            return fields.attachments();
        }
    }
}
