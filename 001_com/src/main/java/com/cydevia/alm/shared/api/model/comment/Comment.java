package com.cydevia.alm.shared.api.model.comment;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.tracker.model.IComment;

import org.jetbrains.annotations.NotNull;

/**
 * Concrete comment type; narrows the base return types so callers get Comment-specific fields,
 * renderer and permissions.
 */
public interface Comment extends CommentBase {

    @Override
    @NotNull
    CommentFields fields();

    @Override
    @NotNull
    CommentRenderer render();

    /**
     * Returns a Comment, so walking up a comment thread never leaves the Comment type.
     */
    @NotNull
    @Override
    Comment rootComment();

    /**
     * Low level direct way to access internal API for fallback to unsupported operations.
     * It is highly discouraged to use internals directly unless there is no more suitable
     * way (usually API should be extended or improved to avoid usage of internals anywhere).
     * For performance reasons direct calls and access to internal API are better than
     * to use some generic but slow dynamic adapter.
     *
     * @return 'old' {@link IComment} object
     */
    @GwtIncompatible
    @Override
    @NotNull
    IComment getOldApi();

    /**
     * Narrowed to CommentPermissions, which adds nothing to the base checks.
     */
    @NotNull
    @Override
    CommentPermissions can();

}
