/*
 * Self-typed variant of ModelObject: T and R pin the object and its reference class together, so
 * references, history entries and the updatable form come back with concrete types.
 */
package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

public interface ModelObjectBase<T extends ModelObjectBase<T, R>, R extends ModelObjectReferenceBase<T, R>> extends ModelEntityBase<T, R>, ModelObject, HasFields {
	@Override
	@NotNull R getReferenceToCurrent();
	
	@Override
	@NotNull R getReference();

	@Override
	@NotNull UpdatableModelObjectBase<T, R> getUpdatable(@NotNull WriteTransaction transaction);
	
	@Override
	@NotNull IterableWithSize<R> history();
}
