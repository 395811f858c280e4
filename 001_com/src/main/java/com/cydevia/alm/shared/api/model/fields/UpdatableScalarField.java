/*
 * Scalar field whose value can be replaced through set, null included.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.Nullable;

public interface UpdatableScalarField<T> extends ScalarField<T> {
    
    public void set(@Nullable T value);
    
    
}
