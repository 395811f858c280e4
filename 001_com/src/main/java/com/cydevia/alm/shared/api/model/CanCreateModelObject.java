/*
 * Creates a new object of type T within the supplied write transaction.
 */
package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.transaction.WriteTransaction;

import org.jetbrains.annotations.NotNull;

public interface CanCreateModelObject<T> {
	@NotNull T create(@NotNull WriteTransaction transaction);
}
