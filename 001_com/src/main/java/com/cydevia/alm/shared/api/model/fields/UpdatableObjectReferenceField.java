/*
 * Writable field that points at a model object of type T, where R is that object's reference type
 * and S its selector type. A value can be set directly through the inherited set, by a nullable
 * reference, or through the non-null selector returned by set().
 */
package com.cydevia.alm.shared.api.model.fields;

import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceBase;
import com.cydevia.alm.shared.api.model.ModelObjectSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @param <S> must be subclass of {@link ModelObjectSelector}
 */
public interface UpdatableObjectReferenceField<
        T extends ModelObjectBase<T, R>, 
        R extends ModelObjectReferenceBase<T, R>, 
        S extends ModelObjectSelector<T, S, R>
    >
    extends UpdatableScalarField<T> {

    @NotNull
    public S set();
    
    public void setByReference(@Nullable R reference);
    
    
}
