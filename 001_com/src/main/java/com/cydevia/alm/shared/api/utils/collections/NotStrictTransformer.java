/*
 * Maps one element to another; ImmutableStrictList.toTransformed drops an element whose result is
 * null.
 */
package com.cydevia.alm.shared.api.utils.collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NotStrictTransformer<E, T> {

	@Nullable
	T transform(@NotNull E element);

}
