/*
 * A reference-to-comment field typed to Comment. get wraps the stored IComment as a ProxyComment,
 * and set stores the given comment's old-API object, or clears the value on null.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.shared.api.model.comment.Comment;
import com.cydevia.alm.shared.api.model.comment.CommentField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyCommentField extends ProxyCommentBaseField<Comment> implements CommentField {

    protected ProxyCommentField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Nullable
    @Override
    public Comment get() {
        transaction.checkNotFinished();
        // Replaces the base get so that the wrapper is a ProxyComment. A stored value that is not
        // an IComment makes this cast throw ClassCastException.
        IComment value = (IComment) object.getValue(id);
        return value != null ? new ProxyComment(value, transaction) : null;
    }

    @Override
    public void set(@Nullable Comment value) {
        transaction.checkNotFinished();
        // Writing also requires an unfinished transaction. The unwrapped old-API object is stored,
        // which is the form get reads back.
        object.setValue(id, value != null ? value.getOldApi() : null);
    }

}
