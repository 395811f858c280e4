/*
 * Wraps an old-API comment object together with the read-only transaction it was read in. It
 * exposes fields, permissions, a renderer and a root lookup as new-API views, built anew on every
 * call. Subclasses narrow the wrapped type U and override createModelObject, so that rootComment
 * yields their own wrapper type.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBaseFields;
import com.cydevia.alm.shared.api.model.comment.CommentBasePermissions;
import com.cydevia.alm.shared.api.model.comment.CommentBaseRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.ICommentBase;

import org.jetbrains.annotations.NotNull;

public class ProxyCommentBase<U extends ICommentBase> implements CommentBase {

    @NotNull
    protected final U comment;

    @NotNull
    protected final InternalReadOnlyTransaction transaction;

    public ProxyCommentBase(@NotNull U comment, @NotNull InternalReadOnlyTransaction transaction) {
        this.comment = comment;
        this.transaction = transaction;
    }

    @NotNull
    public CommentBaseFields fields() {
        return new ProxyCommentBaseFields(this, transaction);
    }

    @NotNull
    public CommentBaseRenderer render() {
        return new CommentBaseRendererImpl(transaction.context(), this);
    }

    @NotNull
    @Override
    public CommentBase rootComment() {
        // A comment with no parent is its own root and returns this same wrapper. Otherwise the
        // wrapped object's getRootComment result is wrapped afresh through createModelObject.
        if (comment.getParentComment() == null) {
            return this;
        } else {
            return createModelObject((U) comment.getRootComment());
        }
    }

    @NotNull
    @Override
    public CommentBasePermissions can() {
        return new ProxyCommentBasePermissions(comment);
    }

    @NotNull
    protected CommentBase createModelObject(@NotNull U comment) {
        return new ProxyCommentBase(comment, transaction);
    }

    @NotNull
    @Override
    public U getOldApi() {
        // Exposes the wrapped object. The fields classes read their values through it, and
        // ProxyCommentField.set stores it.
        return comment;
    }

    @Override
    public boolean isUnresolvable() {
        return comment.isUnresolvable();
    }

    @Override
    public void forget() {
        comment.forget();
    }

}
