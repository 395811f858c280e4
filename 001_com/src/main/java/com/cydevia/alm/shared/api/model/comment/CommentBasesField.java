/*
 * Multi-valued field whose values are comments of type C.
 */
package com.cydevia.alm.shared.api.model.comment;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface CommentBasesField<C extends CommentBase> extends IterableField<C> {
    // Marker interface
}
