/*
 * Multi-valued comment field whose values are typed as Comment.
 */
package com.cydevia.alm.shared.api.model.comment;

public interface CommentsField extends CommentBasesField<Comment> {}
