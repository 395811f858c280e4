/*
 * Maps each test record field name to its TestRecordFields accessor, so code that holds a field as
 * an enum value or a string can fetch the field object. Each constant overrides get() and calls
 * exactly one accessor, and each constant's name equals its accessor's name, so
 * valueOf("duration").get(fields) returns fields.duration().
 */
package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * values() and ordinal() follow the order declared here, which is not the interface's order: here
 * testStepResults and testParameters come before attachments.
 */
public enum TestRecordFieldsEnum implements FieldAccessor<TestRecordFields> {
    testCase {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.testCase();
        }
    },
    /**
     * Returns the verdict field, which the interface types as EnumOptionField and get() widens to
     * Field.
     */
    result {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.result();
        }
    },
    comment {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.comment();
        }
    },
    testStepResults {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.testStepResults();
        }
    },
    testParameters {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.testParameters();
        }
    },
    attachments {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.attachments();
        }
    },
    executed {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.executed();
        }
    },
    executedBy {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.executedBy();
        }
    },
    duration {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.duration();
        }
    },
    defect {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.defect();
        }
    },
    iteration {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.iteration();
        }
    },
    signed {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.signed();
        }
    },
    /**
     * Last of thirteen constants, so its ordinal is 12; each TestRecordFields accessor has exactly
     * one constant in this enum.
     */
    testCaseRevision {
        @NotNull
        @Override
        public Field get(@NotNull TestRecordFields fields) {
            return fields.testCaseRevision();
        }
    }
}
