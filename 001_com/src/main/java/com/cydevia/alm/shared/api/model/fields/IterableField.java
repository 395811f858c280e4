/*
 * Field that is itself a sized iterable of elements, with render narrowed to a RendererOfIterable.
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface IterableField<E> extends Field, IterableWithSize<E> {
    
    @Override
    @NotNull
    public RendererOfIterable render();
    
    
}
