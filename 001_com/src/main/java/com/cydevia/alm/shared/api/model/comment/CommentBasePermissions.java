/*
 * Model object permissions plus a check for resolving comments.
 */
package com.cydevia.alm.shared.api.model.comment;

import com.cydevia.alm.shared.api.model.ModelObjectPermissions;

public interface CommentBasePermissions extends ModelObjectPermissions {

    boolean resolve();

}
