/*
 * Maps each approval field name to its accessor, so code that holds a field as a constant can
 * fetch the matching Field. For example, user calls fields.user() and status calls
 * fields.status().
 */
package com.cydevia.alm.shared.api.model.approval;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum ApprovalFieldsEnum implements FieldAccessor<ApprovalFields> {
    user {
        @Override
        @NotNull
        public Field get(@NotNull ApprovalFields fields) {
            return fields.user();
        }
    },

    status {
        @Override
        @NotNull
        public Field get(@NotNull ApprovalFields fields) {
            return fields.status();
        }
    };
}
