/*
 * Turns each CommentBaseFields accessor into an enum constant. Each constant overrides get to call
 * the matching method on the CommentBaseFields instance passed in. Code can then choose a field by
 * constant, or by name through valueOf, instead of through a direct method call. The constants
 * follow their own order, which ends with project rather than matching the interface.
 */
package com.cydevia.alm.shared.api.model.comment;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * All fields of the CommentBase API object.
 */
public enum CommentBaseFieldsEnum implements FieldAccessor<CommentBaseFields> {

    /**
     * {@link CommentBaseFields#id()}
     */
    id {
        // Each get only delegates, and the constant keeps no state, so one constant serves every
        // fields instance.
        @Override
        @NotNull
        public Field get(@NotNull CommentBaseFields fields) {
            return fields.id();
        }
    },
    /**
     * {@link CommentBaseFields#author()}
     */
    author {
        @Override
        @NotNull
        public Field get(@NotNull CommentBaseFields fields) {
            return fields.author();
        }
    },
    /**
     * {@link CommentBaseFields#created()}
     */
    created {
        @Override
        @NotNull
        public Field get(@NotNull CommentBaseFields fields) {
            return fields.created();
        }
    },
    /**
     * {@link CommentBaseFields#title()}
     */
    title {
        @Override
        @NotNull
        public Field get(@NotNull CommentBaseFields fields) {
            return fields.title();
        }
    },
    /**
     * {@link CommentBaseFields#text()}
     */
    text {
        @Override
        @NotNull
        public Field get(@NotNull CommentBaseFields fields) {
            return fields.text();
        }
    },
    /**
     * {@link CommentBaseFields#parentComment()}
     */
    parentComment {
        @Override
        @NotNull
        public Field get(@NotNull CommentBaseFields fields) {
            // No type argument is given, and Field supplies no narrower bound, so T is inferred as
            // CommentBase.
            return fields.parentComment();
        }
    },
    /**
     * {@link CommentBaseFields#childComments()}
     */
    childComments {
        @Override
        @NotNull
        public Field get(@NotNull CommentBaseFields fields) {
            // As with parentComment, T is inferred as CommentBase because the result is only used
            // as a Field.
            return fields.childComments();
        }
    },
    /**
     * {@link CommentBaseFields#resolved()}
     */
    resolved {
        @Override
        @NotNull
        public Field get(@NotNull CommentBaseFields fields) {
            return fields.resolved();
        }
    },
    /**
     * {@link CommentBaseFields#project()} - Project where topic is configured
     */
    project {
        @Override
        @NotNull
        public Field get(@NotNull CommentBaseFields fields) {
            return fields.project();
        }
    }

}
