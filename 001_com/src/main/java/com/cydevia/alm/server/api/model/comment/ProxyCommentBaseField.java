/*
 * A single-valued field holding a reference to another comment, read from the owner's values under
 * the field id. get wraps the stored object in a new ProxyCommentBase. Rendering delegates to that
 * comment's renderer, or to an EmptyRenderer when the reference is unset.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.server.api.model.fields.ProxyScalarField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBaseField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyCommentBaseField<C extends CommentBase> extends ProxyScalarField<C> implements CommentBaseField<C> {

    public ProxyCommentBaseField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Nullable
    public C get() {
        // Reads are rejected once the transaction is finished, because this check runs before any
        // value access.
        transaction.checkNotFinished();
        ICommentBase value = (ICommentBase) object.getValue(id);
        // The wrapper is a ProxyCommentBase cast unchecked to C. ProxyCommentField overrides get
        // to produce ProxyComment wrappers instead.
        return value != null ? (C) new ProxyCommentBase<ICommentBase>(value, transaction) : null;
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        C comment = get();
        if (comment != null) {
            return comment.render();
        } else {
            // An unset reference renders through an EmptyRenderer, so renderImpl never returns
            // null.
            return new EmptyRenderer<>(getUiContext());
        }
    }

}
