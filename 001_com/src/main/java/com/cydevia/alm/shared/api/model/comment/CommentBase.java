package com.cydevia.alm.shared.api.model.comment;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.tracker.model.ICommentBase;

import org.jetbrains.annotations.NotNull;

/**
 * Common contract for threaded comments that can be rendered and expose fields.
 */
public interface CommentBase extends HasFields, CanRender<CommentBaseRenderer> {

    @NotNull
    @Override
    CommentBaseFields fields();

    @NotNull
    @Override
    CommentBaseRenderer render();

    /**
     * Top of this comment's thread; a top-level comment presumably returns itself.
     */
    @NotNull
    CommentBase rootComment();

    /**
     * Low level direct way to access internal API for fallback to unsupported operations.
     * It is highly discouraged to use internals directly unless there is no more suitable
     * way (usually API should be extended or improved to avoid usage of internals anywhere).
     * For performance reasons direct calls and access to internal API are better than
     * to use some generic but slow dynamic adapter.
     *
     * @return 'old' {@link ICommentBase} object
     */
    @GwtIncompatible
    @NotNull
    ICommentBase getOldApi();

    /**
     * True when the comment cannot be loaded, for example when it has been deleted.
     */
    boolean isUnresolvable();

    /**
     * Drops this object's cached state, presumably so the next read loads it again.
     */
    void forget();

    /**
     * Permission checks for this comment, including whether it may be resolved.
     */
    @NotNull
    CommentBasePermissions can();

}
