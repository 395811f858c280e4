/*
 * Maps one element to a non-null value, as the strict collections' toTransformed requires.
 */
package com.cydevia.alm.shared.api.utils.collections;

import org.jetbrains.annotations.NotNull;

public interface StrictTransformer<E, T> {
	
	@NotNull
	T transform(@NotNull E element);
	
}
