/*
 * Gives access to an object's identifier as a non-null string.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface HasId {
	@NotNull
	public String id();
}
