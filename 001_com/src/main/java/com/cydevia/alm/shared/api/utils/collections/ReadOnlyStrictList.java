/*
 * Adds positional access to the read-only collection and narrows both toTransformed overloads to
 * return lists.
 */
package com.cydevia.alm.shared.api.utils.collections;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReadOnlyStrictList<E> extends ReadOnlyStrictCollection<E> {

	int indexOf(@Nullable E element);

	/**
	 * lastKnownIndex is a hint for where the instance was last seen; ImmutableStrictList matches
	 * by identity and searches outward from it.
	 */
	int indexOfInstance(@Nullable E instance, int lastKnownIndex);

	@NotNull
	E get(int index);

	@NotNull
	E getLast();

	@NotNull
	List<E> asList();

	@NotNull
	ImmutableStrictList<E> toImmutable();

	@NotNull
	@Override
	<T> ReadOnlyStrictList<T> toTransformed(@NotNull NotStrictTransformer<E, T> transformer);

	@NotNull
	@Override
	<T> ReadOnlyStrictList<T> toTransformed(@NotNull StrictTransformer<E, T> transformer);
}
