// Stand-in for the host's permissions of the current user on a comment.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObjectPermissions;

public interface ICommentPermissions extends IPObjectPermissions {

    boolean modifyKey(String key);

    /** Whether the current user may resolve the comment. */
    boolean resolve();
}
