/*
 * Narrows getReference() so each entity type returns its own reference type R.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface ModelEntityBase<T extends ModelEntityBase<T, R>, R extends ModelEntityReferenceBase<T, R>> extends ModelEntity {
	@Override
	@NotNull R getReference();
}
