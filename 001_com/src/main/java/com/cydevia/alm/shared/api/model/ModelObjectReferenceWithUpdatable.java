/*
 * Reference base that can also yield an updatable object of type U. getUpdatable always resolves
 * the current revision, whatever revision this reference names.
 */
package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.transaction.WriteTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModelObjectReferenceWithUpdatable<T extends ModelObjectBase<T, R>, U extends UpdatableModelObject, R extends ModelObjectReferenceBase<T, R>> extends ModelObjectReferenceBase<T, R> implements ReferenceWithUpdatable<U> {
	
	protected ModelObjectReferenceWithUpdatable() {
	}
	
	protected ModelObjectReferenceWithUpdatable(@Nullable String requestedRevision, @Nullable String actualRevision) {
		super(requestedRevision, actualRevision);
	}

	@SuppressWarnings("unchecked")
	@Override
	public @NotNull U getUpdatable(@NotNull WriteTransaction transaction) {
		// The unchecked cast holds only if U matches the type returned by T.getUpdatable.
		return (U) getCurrent(transaction).getUpdatable(transaction);
	}
	
}
