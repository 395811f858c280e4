/*
 * Iterable that also reports its size and emptiness and copies its elements into a collection, a
 * new ArrayList or a given array.
 */
package com.cydevia.alm.shared.api.utils.collections;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IterableWithSize<E> extends Iterable<E> {

	int size();

	boolean isEmpty();

	void addAllTo(@NotNull Collection<? super E> collection);

	@NotNull
	ArrayList<E> toArrayList();

	@NotNull
	E[] toArray(@NotNull E[] a);

}
