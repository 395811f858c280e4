/*
 * Fluent way to pick a model object: revision() returns the selector S for chaining, while path,
 * reference and oldApiObject each end the chain with a result T.
 */
package com.cydevia.alm.shared.api.model;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ModelObjectSelector<T, S extends ModelObjectSelector<T, S, R>, R extends ModelObjectReference> {
	@NotNull S revision(@Nullable String revision);
		
	@NotNull T path(@NotNull String path);

	@NotNull T reference(@NotNull R reference);
	
	@GwtIncompatible @NotNull T oldApiObject(@NotNull IPObject oldObject);
}
