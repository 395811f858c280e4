/*
 * Exposes the comments stored under one field of a persisted object as an iterable of API
 * comments. getIterable reads the raw value for the field id from the wrapped object and wraps
 * each IComment in a ProxyComment as it is reached. Each wrapper shares this field's transaction.
 * renderImpl hands that iterable to the generic iterable renderer.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.comment.Comment;
import com.cydevia.alm.shared.api.model.comment.CommentsField;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyCommentsField extends ProxyIterableField<IHasValues, Comment> implements CommentsField {

    public ProxyCommentsField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Override
    @NotNull
    protected RendererOfIterable renderImpl() {
        // Renders through the shared iterable renderer with this field's UI context, overriding
        // its separator with null.
        return new RendererOfIterableImpl<Comment>(getUiContext(), this).withSeparator(null);
    }

    @Override
    @NotNull
    protected IterableWithSize<Comment> getIterable() {
        // The raw field value is treated as an iterable of IComment items and placed in a strict
        // list, which provides the size that IterableWithSize needs.
        StrictList<IComment> items = new StrictListImpl<IComment>((Iterable) object.getValue(id));
        // A ProxyComment is built only when iteration reaches that item, so comments never visited
        // are never wrapped.
        return new LazyWrappingIterable<IComment, Comment>(items) {
            @NotNull
            @Override
            protected Comment wrap(@NotNull IComment comment) {
                // The qualified outer reference is needed inside the anonymous subclass. It ties
                // every wrapped comment to the same transaction that produced this field.
                return new ProxyComment(comment, ProxyCommentsField.this.transaction);
            }
        };
    }
}
