/*
 * Single comment field narrowed to the Comment type, with no members of its own.
 */
package com.cydevia.alm.shared.api.model.comment;

public interface CommentField extends CommentBaseField<Comment> {}
