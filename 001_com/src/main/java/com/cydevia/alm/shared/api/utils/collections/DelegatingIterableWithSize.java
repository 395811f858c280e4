/*
 * Base for a view that forwards every size, copy and iteration call to whatever getIterable
 * returns at the time of that call, so a subclass can change its target between calls.
 */
package com.cydevia.alm.shared.api.utils.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public abstract class DelegatingIterableWithSize<E> implements IterableWithSize<E> {

	/**
	 * Called once per forwarded call; its result is not kept here.
	 */
	@NotNull
	protected abstract IterableWithSize<E> getIterable();

	@Override
	public final int size() {
		return getIterable().size();
	}

	@Override
	public final boolean isEmpty() {
		return getIterable().isEmpty();
	}

	@Override
	public final void addAllTo(@NotNull Collection<? super E> collection) {
		getIterable().addAllTo(collection);
	}

	@NotNull
	@Override
	public final ArrayList<E> toArrayList() {
		return getIterable().toArrayList();
	}

	@NotNull
	@Override
	public final E[] toArray(@NotNull E[] a) {
		return getIterable().toArray(a);
	}

	@Override
	public final Iterator<E> iterator() {
		return getIterable().iterator();
	}
}
