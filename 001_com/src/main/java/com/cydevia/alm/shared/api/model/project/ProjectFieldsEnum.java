/*
 * Names each project field as an enum constant that can fetch that field from a ProjectFields
 * instance. Code can then pick fields by constant, or by name through the enum's valueOf, instead
 * of calling accessors directly. Each constant overrides get with a body that calls the
 * ProjectFields accessor of the same name, so the constant set and the accessor set have to change
 * together.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum ProjectFieldsEnum implements FieldAccessor<ProjectFields> {

    /**
     * Each constant's get returns the field on the instance passed in and keeps no state, so one
     * constant serves any number of ProjectFields objects.
     */
    id {
        @Override
        @NotNull
        public Field get(@NotNull ProjectFields fields) {
            return fields.id();
        }
    },
    name {
        @Override
        @NotNull
        public Field get(@NotNull ProjectFields fields) {
            return fields.name();
        }
    },
    description {
        @Override
        @NotNull
        public Field get(@NotNull ProjectFields fields) {
            return fields.description();
        }
    },
    /**
     * Returns the untyped Field that ProjectFields declares for the project group.
     */
    projectGroup {
        @Override
        @NotNull
        public Field get(@NotNull ProjectFields fields) {
            return fields.projectGroup();
        }
    },
    lead {
        @Override
        @NotNull
        public Field get(@NotNull ProjectFields fields) {
            return fields.lead();
        }
    },
    active {
        @Override
        @NotNull
        public Field get(@NotNull ProjectFields fields) {
            return fields.active();
        }
    },
    start {
        @Override
        @NotNull
        public Field get(@NotNull ProjectFields fields) {
            return fields.start();
        }
    },
    finish {
        @Override
        @NotNull
        public Field get(@NotNull ProjectFields fields) {
            return fields.finish();
        }
    },
    /**
     * The constants run in the same order as the ProjectFields accessors, which is the order that
     * values() reports.
     */
    ;

}
