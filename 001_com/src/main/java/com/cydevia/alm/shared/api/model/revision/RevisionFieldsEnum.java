/*
 * Enum of revision fields in which each constant overrides get to fetch the matching field from a
 * RevisionFields instance, so callers can pick fields by constant. The constant names equal the
 * accessor names, and the two sets have to change together.
 */
package com.cydevia.alm.shared.api.model.revision;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum RevisionFieldsEnum implements FieldAccessor<RevisionFields> {

    id {
        @Override
        @NotNull
        public Field get(@NotNull RevisionFields fields) {
            return fields.id();
        }
    },
    author {
        @Override
        @NotNull
        public Field get(@NotNull RevisionFields fields) {
            return fields.author();
        }
    },
    created {
        @Override
        @NotNull
        public Field get(@NotNull RevisionFields fields) {
            return fields.created();
        }
    },
    message {
        @Override
        @NotNull
        public Field get(@NotNull RevisionFields fields) {
            return fields.message();
        }
    },
    /**
     * The repository name appears here as a StringField on the entity; RevisionReference keeps its
     * own copy, which it sets to the default when the name is blank.
     */
    repositoryName {
        @Override
        @NotNull
        public Field get(@NotNull RevisionFields fields) {
            return fields.repositoryName();
        }
    },
    internalCommit {
        @Override
        @NotNull
        public Field get(@NotNull RevisionFields fields) {
            return fields.internalCommit();
        }
    };

}
