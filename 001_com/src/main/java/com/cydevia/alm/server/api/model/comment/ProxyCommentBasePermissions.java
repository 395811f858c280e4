/*
 * Adds the resolve permission to the generic model-object permissions, and answers it by asking
 * the wrapped comment's own can().resolve() on each call.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.server.api.model.ProxyModelObjectPermissions;
import com.cydevia.alm.shared.api.model.comment.CommentBasePermissions;
import com.cydevia.alm.tracker.model.ICommentBase;

import org.jetbrains.annotations.NotNull;

public class ProxyCommentBasePermissions extends ProxyModelObjectPermissions<ICommentBase> implements CommentBasePermissions {

    public ProxyCommentBasePermissions(@NotNull ICommentBase object) {
        super(object);
    }

    @Override
    public boolean resolve() {
        return object.can().resolve();
    }

}
