/*
 * Comment fields whose parent and child accessors are narrowed to Comment-typed field interfaces.
 */
package com.cydevia.alm.shared.api.model.comment;

import org.jetbrains.annotations.NotNull;

public interface CommentFields extends CommentBaseFields {

    @Override
    @NotNull
    CommentField parentComment();

    @Override
    @NotNull
    CommentsField childComments();

}
