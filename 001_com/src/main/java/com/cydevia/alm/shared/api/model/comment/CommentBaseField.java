/*
 * Single-valued field whose value is a comment of type C.
 */
package com.cydevia.alm.shared.api.model.comment;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

public interface CommentBaseField<C extends CommentBase> extends ScalarField<C> {
    // Marker interface
}
