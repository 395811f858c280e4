/*
 * An iterable comment field on a persistent object that can also list only its top-level comments,
 * which subclasses supply through getRootComments. Both the full stored list and the root list are
 * copied into a StrictListImpl and wrapped lazily, each element turned into a wrapper by
 * wrapComment as it is iterated. Rendering goes over the root comments only, with no separator.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBasesTreeField;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;

import org.jetbrains.annotations.NotNull;

public abstract class ProxyCommentBaseTreeField<P extends IPObject, C extends CommentBase> extends ProxyIterableField<P, C> implements CommentBasesTreeField<C> {

    protected ProxyCommentBaseTreeField(@NotNull String id, @NotNull P object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    public IterableWithSize<C> rootComments() {
        // Listing roots is rejected once the transaction has finished.
        transaction.checkNotFinished();
        StrictList<ICommentBase> items = new StrictListImpl<ICommentBase>(getRootComments());
        return new LazyWrappingIterable<ICommentBase, C>(items) {
            @NotNull
            @Override
            protected C wrap(@NotNull ICommentBase comment) {
                // Both iterables wrap through wrapComment, so a subclass changes the wrapper type
                // for both by overriding that one method.
                return wrapComment(comment);
            }
        };

    }

    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        // Only root comments are listed here. A comment's replies are written by its own renderer,
        // which in CommentBaseRendererImpl appends children beneath each comment by default.
        return new RendererOfIterableImpl<>(getUiContext(), rootComments()).withSeparator(null);
    }

    @NotNull
    @Override
    protected IterableWithSize<C> getIterable() {
        StrictList<ICommentBase> items = new StrictListImpl<>((Iterable<ICommentBase>) object.getValue(id));
        return new LazyWrappingIterable<ICommentBase, C>(items) {
            @NotNull
            @Override
            protected C wrap(@NotNull ICommentBase comment) {
                return wrapComment(comment);
            }
        };
    }

    @NotNull
    protected abstract <U extends ICommentBase> IPObjectList<U> getRootComments();

    @NotNull
    protected C wrapComment(@NotNull ICommentBase comment) {
        // By default a comment is wrapped as a plain ProxyCommentBase with an unchecked cast to C.
        // Subclasses with a narrower C override this.
        return (C) new ProxyCommentBase<ICommentBase>(comment, transaction);
    }

}
