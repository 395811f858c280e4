/*
 * Mutable strict collection that adds element changes; add takes a non-null element, and the bulk
 * operations take iterables rather than collections.
 */
package com.cydevia.alm.shared.api.utils.collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StrictCollection<E> extends ReadOnlyStrictCollection<E> {

	boolean add(@NotNull E element);

	boolean remove(@Nullable E element);

	boolean addAll(@NotNull Iterable<? extends E> elements);

	boolean removeAll(@NotNull Iterable<? extends E> elements);

	boolean retainAll(@NotNull Iterable<? extends E> elements);

	void clear();
}
