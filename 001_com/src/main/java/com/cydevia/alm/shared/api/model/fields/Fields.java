/*
 * Sized iterable of fields that can also look up a field by its string id, declared never to
 * return null.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface Fields extends IterableWithSize<Field> {
    
    @NotNull
    public Field get(@NotNull String fieldId);
    
    
}
