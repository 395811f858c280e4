/*
 * Gives access to a non-null reference of a ModelEntityReference subtype R.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface HasReference<R extends ModelEntityReference> {
	@NotNull
	public R getReference();
}
