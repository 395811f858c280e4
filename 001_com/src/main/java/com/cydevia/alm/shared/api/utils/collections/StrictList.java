/*
 * Mutable list contract for non-null elements, adding index-based insert, replace and remove to
 * the read-only list and strict collection contracts, with transforms that return lists.
 */
package com.cydevia.alm.shared.api.utils.collections;

import org.jetbrains.annotations.NotNull;

public interface StrictList<E> extends ReadOnlyStrictList<E>, StrictCollection<E> {
	
	boolean addAll(final int index, @NotNull final Iterable<? extends E> elements);
	
	@NotNull
	E set(int index, @NotNull E element);
	
	void add(int index, @NotNull E element);
	
	@NotNull
	E remove(int index);
	
	@Override
	@NotNull
	<T> StrictList<T> toTransformed(@NotNull NotStrictTransformer<E, T> transformer);
	
	@Override
	@NotNull
	<T> StrictList<T> toTransformed(@NotNull StrictTransformer<E, T> transformer);
	
}
