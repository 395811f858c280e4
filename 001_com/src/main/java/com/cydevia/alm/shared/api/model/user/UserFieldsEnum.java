/*
 * Lets a user field be picked by name rather than by a direct call. Each constant overrides get to
 * return the matching UserFields accessor, so UserFieldsEnum.valueOf("email").get(fields) yields
 * fields.email().
 */
package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * The constants follow the declaration order of UserFields, so ordinal order matches that
 * interface. A field added to UserFields can be reached through this enum only after a matching
 * constant is added here.
 */
public enum UserFieldsEnum implements FieldAccessor<UserFields> {
    id {
        @NotNull
        @Override
        public Field get(@NotNull UserFields fields) {
            return fields.id();
        }
    },
    name {
        @NotNull
        @Override
        public Field get(@NotNull UserFields fields) {
            return fields.name();
        }
    },
    description {
        @NotNull
        @Override
        public Field get(@NotNull UserFields fields) {
            return fields.description();
        }
    },
    email {
        @NotNull
        @Override
        public Field get(@NotNull UserFields fields) {
            return fields.email();
        }
    },
    initials {
        @NotNull
        @Override
        public Field get(@NotNull UserFields fields) {
            return fields.initials();
        }
    },
    avatarFileName {
        @NotNull
        @Override
        public Field get(@NotNull UserFields fields) {
            return fields.avatarFileName();
        }
    },
    homePageContent {
        @NotNull
        @Override
        public Field get(@NotNull UserFields fields) {
            return fields.homePageContent();
        }
    },

}
