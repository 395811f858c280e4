/*
 * Turns each accessor of EnumOptionFields into an enum constant, so code can choose a field by
 * constant and read it from any EnumOptionFields instance through get. Each constant only forwards
 * to the method with the same name. Because constant names equal accessor names, a field name
 * given as a string resolves through valueOf to the matching accessor.
 */
package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * When a field is added to EnumOptionFields it also needs a constant here; otherwise that field
 * cannot be reached through this enum.
 */
public enum EnumOptionFieldsEnum implements FieldAccessor<EnumOptionFields> {

    id {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.id();
        }
    },

    name {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.name();
        }
    },

    oppositeName {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.oppositeName();
        }
    },

    iconURL {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.iconURL();
        }
    },

    color {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.color();
        }
    },

    description {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.description();
        }
    },

    hidden {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.hidden();
        }
    },

    defaultOption {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.defaultOption();
        }
    },

    parent {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.parent();
        }
    },

    columnWidth {
        @NotNull
        @Override
        public Field get(@NotNull EnumOptionFields fields) {
            return fields.columnWidth();
        }
    },

    ;
}
