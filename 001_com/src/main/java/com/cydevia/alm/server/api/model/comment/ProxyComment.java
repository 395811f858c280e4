/*
 * Specializes the generic comment proxy for IComment, so that fields(), can(), render() and
 * rootComment() return Comment-typed variants. createModelObject is overridden so that root
 * lookups produce ProxyComment instances. The parent and child comment accessors return
 * Comment-typed proxies bound to the same underlying object and transaction. Each accessor call
 * builds a new wrapper, and nothing is cached between calls.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.comment.Comment;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentField;
import com.cydevia.alm.shared.api.model.comment.CommentFields;
import com.cydevia.alm.shared.api.model.comment.CommentFieldsEnum;
import com.cydevia.alm.shared.api.model.comment.CommentPermissions;
import com.cydevia.alm.shared.api.model.comment.CommentRenderer;
import com.cydevia.alm.shared.api.model.comment.CommentsField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IComment;

import org.jetbrains.annotations.NotNull;

public class ProxyComment extends ProxyCommentBase<IComment> implements Comment {

    /**
     * An inner class, so it can be built with the enclosing transaction. Its parentComment and
     * childComments fields are separate from the base class's private fields of the same names,
     * and the overriding accessors return these typed ones.
     */
    private class ProxyCommentFields extends ProxyCommentBaseFields<Comment> implements CommentFields {
        @NotNull
        private ProxyCommentField parentComment;

        @NotNull
        private ProxyCommentsField childComments;

        public ProxyCommentFields(@NotNull Comment comment, @NotNull InternalReadOnlyTransaction transaction) {
            super(comment, transaction);
            // Both proxies read comment.getOldApi(), the same IComment the base fields read, so
            // base and typed fields see the same stored values.
            this.parentComment = new ProxyCommentField(CommentFieldsEnum.parentComment.name(), comment.getOldApi(), transaction);
            this.childComments = new ProxyCommentsField(CommentFieldsEnum.childComments.name(), comment.getOldApi(), transaction);
        }

        @NotNull
        public CommentField parentComment() {
            return parentComment;
        }

        @NotNull
        public CommentsField childComments() {
            return childComments;
        }

    }

    public ProxyComment(@NotNull IComment comment, @NotNull InternalReadOnlyTransaction transaction) {
        super(comment, transaction);
    }

    @Override
    @NotNull
    public CommentFields fields() {
        // A fresh ProxyCommentFields, together with every field proxy it holds, is constructed on
        // each call.
        return new ProxyCommentFields(this, transaction);
    }

    @Override
    @NotNull
    public Comment rootComment() {
        // The cast holds because the base returns this wrapper when there is no parent, and
        // otherwise goes through createModelObject, which here returns a ProxyComment.
        return (Comment) super.rootComment();
    }

    @Override
    @NotNull
    public CommentPermissions can() {
        return new ProxyCommentPermissions(comment);
    }

    @Override
    @NotNull
    public CommentRenderer render() {
        // Uses the Comment-typed renderer, so fluent withChildren calls return CommentRenderer.
        return new CommentRendererImpl(transaction.context(), this);
    }

    @Override
    @NotNull
    protected CommentBase createModelObject(@NotNull IComment comment) {
        // Called by rootComment in the base class, so the root is wrapped as a Comment rather than
        // as a plain ProxyCommentBase.
        return new ProxyComment(comment, transaction);
    }

    private class ProxyCommentPermissions extends ProxyCommentBasePermissions implements CommentPermissions {

        public ProxyCommentPermissions(@NotNull IComment object) {
            super(object);
        }

    }

    private class CommentRendererImpl extends CommentBaseRendererImpl<CommentRenderer> implements CommentRenderer {

        public CommentRendererImpl(@NotNull UiContext context, @NotNull Comment comment) {
            super(context, comment);
        }

    }

}
