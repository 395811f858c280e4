/*
 * Permission checks for comments, where resolving a thread is allowed exactly when the comment's
 * permissions allow modifying its "resolved" key.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.platform.persistence.internal.ICommentPermissions;
import com.cydevia.platform.persistence.internal.PObjectPermissions;
import com.cydevia.platform.persistence.spi.PObject;

import org.jetbrains.annotations.NotNull;

public class CommentPermissions extends PObjectPermissions implements ICommentPermissions {

    public CommentPermissions(PObject pObject) {
        super(pObject);
    }

    private ICommentBase getComment() {
        return (ICommentBase) pObject;
    }

    public boolean resolve() {
        // For a CommentBase, can() returns this same permissions object, so this is
        // modifyKey("resolved").
        return getComment().can().modifyKey("resolved");
    }

    @Override
    public boolean modifyKey(@NotNull final String key) {
        // True only when the object can be resolved and the persistence policy allows changing
        // this key.
        if (!pObject.isUnresolvable() && policy().canModifyKey(pObject, key)) {
            return true;
        }

        return false;
    }

}
