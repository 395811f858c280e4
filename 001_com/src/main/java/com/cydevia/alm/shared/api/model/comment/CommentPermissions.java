/*
 * Permissions for a Comment, the same as CommentBasePermissions with nothing added.
 */
package com.cydevia.alm.shared.api.model.comment;

public interface CommentPermissions extends CommentBasePermissions {
    // Marker
}
