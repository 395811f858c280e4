/*
 * A multi-valued field listing the comments stored on an object under a field id, such as a
 * comment's child comments. Iteration copies the stored list and wraps each element lazily through
 * wrapCommentBase. Rendering hands the field itself to RendererOfIterableImpl with no separator
 * between items.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBasesField;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyCommentBasesField<C extends CommentBase> extends ProxyIterableField<IHasValues, C> implements CommentBasesField<C> {

    /**
     * Protected: created by ProxyCommentBaseFields in this package or by subclasses.
     */
    protected ProxyCommentBasesField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl<>(getUiContext(), this).withSeparator(null);
    }

    @Override
    @NotNull
    protected IterableWithSize<C> getIterable() {
        StrictList<ICommentBase> items = new StrictListImpl<>((Iterable<ICommentBase>) object.getValue(id));
        return new LazyWrappingIterable<ICommentBase, C>(items) {
            @Override
            @NotNull
            protected C wrap(@NotNull ICommentBase element) {
                // This is an unchecked cast of the ProxyCommentBase that wrapCommentBase returns.
                // A subclass binding C to a narrower type needs wrapCommentBase to return matching
                // wrappers.
                return (C) wrapCommentBase(element);
            }
        };
    }

    @NotNull
    protected ProxyCommentBase wrapCommentBase(@NotNull ICommentBase element) {
        return new ProxyCommentBase<>(element, transaction);
    }

}
