/*
 * Field holding one value of type T, read through get or getIfCan, both nullable.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.Nullable;

public interface ScalarField<T> extends Field {
    
    @Nullable
    public T get();
    
    
    @Nullable
    public T getIfCan();
    
    
}
