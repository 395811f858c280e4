/*
 * Gives access to a non-null TypesAccessor through types().
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface HasTypes {
	@NotNull
	public TypesAccessor types();
}
