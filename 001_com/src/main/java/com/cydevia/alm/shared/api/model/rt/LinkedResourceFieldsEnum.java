/*
 * Gives each linked-resource field an enum constant whose get(fields) returns that field from a
 * LinkedResourceFields. Generic code can then pick a field by constant or by name instead of
 * calling the accessor itself. Each constant delegates to the one accessor with its own name, and
 * together the constants cover every accessor in the interface.
 */
package com.cydevia.alm.shared.api.model.rt;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("EmptyMethod")
public enum LinkedResourceFieldsEnum implements FieldAccessor<LinkedResourceFields> {
    role {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.role();
        }
    },
    fileName {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.fileName();
        }
    },
    branch {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.branch();
        }
    },
    location {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.location();
        }
    },
    message {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.message();
        }
    },
    element {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.element();
        }
    },
    repositoryId {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.repositoryId();
        }
    },
    parserId {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.parserId();
        }
    },
    /**
     * Declaration order drives values() and ordinal(). Here it puts category after the two
     * position fields, unlike the order in LinkedResourceFields.
     */
    elementPosition {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            // The position field is returned as a plain Field, which it is because
            // LinkedResourcePositionField extends StringField.
            return fields.elementPosition();
        }
    },
    linkPosition {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.linkPosition();
        }
    },
    category {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            return fields.category();
        }
    },
    objectFromRevision {
        @NotNull
        @Override
        public Field get(@NotNull LinkedResourceFields fields) {
            // objectFromRevision yields a ModelObjectField, the only non-string field here, typed
            // as Field like the rest.
            return fields.objectFromRevision();
        }
    };
}
