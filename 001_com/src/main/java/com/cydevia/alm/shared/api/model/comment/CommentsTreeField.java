/*
 * Comment tree field whose rootComments is narrowed to a sized iterable of Comment.
 */
package com.cydevia.alm.shared.api.model.comment;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface CommentsTreeField extends CommentBasesTreeField<Comment> {

    @NotNull
    @Override
    IterableWithSize<Comment> rootComments();

}
