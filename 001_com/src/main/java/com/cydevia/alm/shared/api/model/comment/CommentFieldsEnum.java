/*
 * Turns each CommentFields accessor into an enum constant, mirroring CommentBaseFieldsEnum
 * constant for constant. Each get calls the matching method on the CommentFields object passed in.
 * CommentFields overrides parentComment and childComments, so those two constants return
 * CommentField and CommentsField rather than the generic base field types. A field can also be
 * looked up by name through valueOf.
 */
package com.cydevia.alm.shared.api.model.comment;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * All fields of the Comment API object.
 */
public enum CommentFieldsEnum implements FieldAccessor<CommentFields> {

    /**
     * {@link CommentFields#id()}
     */
    id {
        @Override
        @NotNull
        public Field get(@NotNull CommentFields fields) {
            // Delegation only; the constant holds no state and can be shared across all
            // CommentFields instances.
            return fields.id();
        }
    },
    /**
     * {@link CommentFields#author()}
     */
    author {
        @Override
        @NotNull
        public Field get(@NotNull CommentFields fields) {
            return fields.author();
        }
    },
    /**
     * {@link CommentFields#created()}
     */
    created {
        @Override
        @NotNull
        public Field get(@NotNull CommentFields fields) {
            return fields.created();
        }
    },
    /**
     * {@link CommentFields#title()}
     */
    title {
        @Override
        @NotNull
        public Field get(@NotNull CommentFields fields) {
            return fields.title();
        }
    },
    /**
     * {@link CommentFields#text()}
     */
    text {
        @Override
        @NotNull
        public Field get(@NotNull CommentFields fields) {
            return fields.text();
        }
    },
    /**
     * {@link CommentFields#parentComment()}
     */
    parentComment {
        @Override
        @NotNull
        public Field get(@NotNull CommentFields fields) {
            // No type inference is involved here, because CommentFields declares parentComment
            // without a type parameter.
            return fields.parentComment();
        }
    },
    /**
     * {@link CommentFields#childComments()}
     */
    childComments {
        @Override
        @NotNull
        public Field get(@NotNull CommentFields fields) {
            // Returns the CommentsField override, whose values are typed as Comment.
            return fields.childComments();
        }
    },
    /**
     * {@link CommentFields#resolved()}
     */
    resolved {
        @Override
        @NotNull
        public Field get(@NotNull CommentFields fields) {
            return fields.resolved();
        }
    },
    /**
     * {@link CommentFields#project()} - Project where topic is configured
     */
    project {
        @Override
        @NotNull
        public Field get(@NotNull CommentFields fields) {
            return fields.project();
        }
    }

}
