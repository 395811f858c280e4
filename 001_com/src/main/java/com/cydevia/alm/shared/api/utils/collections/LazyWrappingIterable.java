/*
 * Presents a StrictList of E as a sized iterable of W. It calls wrap on an element each time that
 * element is reached and keeps no wrapped results. The list is held by reference, so size and
 * iteration follow its current contents. Iteration moves an index cursor and fetches each element
 * through get.
 */
package com.cydevia.alm.shared.api.utils.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

/**
 * Ленивая обёртка над другим списком объектов. В качестве основной структуры хранит лист Е.
 */
public abstract class LazyWrappingIterable<E, W> implements IterableWithSize<W> {

	@NotNull
	private final StrictList<E> elements;

	/**
	 * Конструктор обёртки над листом объектов E. Запоминает обёрнутый лист.
	 */
	public LazyWrappingIterable(@NotNull StrictList<E> elements) {
		this.elements = elements;
	}

	/**
	 * Ключевой метод, выполняющий обёртывание E в W.
	 */
	@NotNull
	protected abstract W wrap(@NotNull E element);

	@Override
	public final Iterator<W> iterator() {
		return new MyIterator();
	}

	@Override
	public final int size() {
		return elements.size();
	}

	@Override
	public final boolean isEmpty() {
		return elements.isEmpty();
	}

	@Override
	public final void addAllTo(@NotNull Collection<? super W> collection) {
		// Each pass calls wrap again, so two copies hold whatever instances wrap returns on each
		// call.
		for (W wrapped : this) {
			collection.add(wrapped);
		}
	}

	@NotNull
	@Override
	public final ArrayList<W> toArrayList() {
		final ArrayList<W> result = new ArrayList<W>(size());
		addAllTo(result);
		return result;
	}

	@NotNull
	@Override
	public final W[] toArray(@NotNull W[] a) {
		final int size = size();
		// Unlike Collection.toArray, the array must match the size exactly and is never replaced:
		// a 3-element list needs an array of length 3, and any other length throws
		// IllegalArgumentException.
		if (size != a.length) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < size; ++i) {
			a[i] = get(i);
		}
		return a;
	}

	/**
	 * Метод получения wrapped-элемента c индексом index.
	 */
	private W get(int index) {
		return wrap(elements.get(index));
	}

	private class MyIterator implements Iterator<W> {

		private int cursor;

		@Override
		public boolean hasNext() {
			if (cursor < size()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public W next() {
			try {
				W next = get(cursor);
				++cursor;
				return next;
			} catch (IndexOutOfBoundsException e) {
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
