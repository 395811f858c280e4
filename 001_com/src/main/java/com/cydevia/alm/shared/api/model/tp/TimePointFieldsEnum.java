/*
 * Lets callers pick a time point field by constant and fetch it from any TimePointFields instance.
 * Each constant forwards to the accessor of the same name.
 */
package com.cydevia.alm.shared.api.model.tp;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * The constant names match the accessor names, so valueOf("time").get(fields) returns
 * fields.time(). values() follows the order declared here, which differs from the order of the
 * methods in TimePointFields.
 */
public enum TimePointFieldsEnum implements FieldAccessor<TimePointFields> {
    id {
        @NotNull
        @Override
        public Field get(@NotNull TimePointFields fields) {
            return fields.id();
        }
    },
    name {
        @NotNull
        @Override
        public Field get(@NotNull TimePointFields fields) {
            return fields.name();
        }
    },
    description {
        @NotNull
        @Override
        public Field get(@NotNull TimePointFields fields) {
            return fields.description();
        }
    },
    earliestPlannedStart {
        @NotNull
        @Override
        public Field get(@NotNull TimePointFields fields) {
            return fields.earliestPlannedStart();
        }
    },
    time {
        @NotNull
        @Override
        public Field get(@NotNull TimePointFields fields) {
            return fields.time();
        }
    },
    closed {
        @NotNull
        @Override
        public Field get(@NotNull TimePointFields fields) {
            return fields.closed();
        }
    },
    project {
        @NotNull
        @Override
        public Field get(@NotNull TimePointFields fields) {
            return fields.project();
        }
    }
}
