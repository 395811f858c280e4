/*
 * Offers exists(), whose non-null result type T the implementer chooses.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface HasExistenceCheck<T> {
	@NotNull
	T exists();
}
