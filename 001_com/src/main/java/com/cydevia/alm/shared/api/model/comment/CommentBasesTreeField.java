/*
 * Iterable comment field that also offers rootComments, a sized iterable over the root comments of
 * the tree.
 */
package com.cydevia.alm.shared.api.model.comment;

import com.cydevia.alm.shared.api.model.fields.IterableField;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface CommentBasesTreeField<C extends CommentBase> extends IterableField<C> {
    @NotNull
    IterableWithSize<C> rootComments();
}
