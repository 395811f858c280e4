/*
 * Exposes a selector of type S through getBy() for choosing objects.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface HasSelector<S> {
	@NotNull
	S getBy();
}
