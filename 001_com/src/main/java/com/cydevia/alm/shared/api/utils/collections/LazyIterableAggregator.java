/*
 * Concatenates several sized iterables into one without copying their elements: size sums their
 * sizes, and iteration walks each source in turn. The list of sources is fixed at construction,
 * but each source is read only when asked, so later changes inside a source show up in size and
 * iteration. A source that was empty at construction stays out even if it is filled later.
 */
package com.cydevia.alm.shared.api.utils.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LazyIterableAggregator<E> implements IterableWithSize<E> {

	@NotNull
	private final StrictListImpl<IterableWithSize<? extends E>> elements;

	public LazyIterableAggregator(@Nullable IterableWithSize<? extends E>... elements) {
		// Empty sources are removed up front so that the iterator seldom lands on an empty
		// sub-iterator. A source that becomes empty later is skipped by the iterator.
		this.elements = new StrictListImpl<IterableWithSize<? extends E>>(elements);
		final Iterator<IterableWithSize<? extends E>> iterator = this.elements.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().isEmpty()) {
				iterator.remove();
			}
		}
	}

	@Override
	public Iterator<E> iterator() {
		return new MyIterator();
	}

	@Override
	public int size() {
		// Recomputed on every call from the sources' current sizes.
		int size = 0;
		for (IterableWithSize<? extends E> element : elements) {
			size += element.size();
		}
		return size;
	}

	@Override
	public boolean isEmpty() {
		for (IterableWithSize<? extends E> element : elements) {
			if (!element.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void addAllTo(@NotNull Collection<? super E> collection) {
		for (IterableWithSize<? extends E> element : elements) {
			element.addAllTo(collection);
		}
	}

	@NotNull
	@Override
	public ArrayList<E> toArrayList() {
		// Presized from size(), so the copy does not need to grow unless a source changes in
		// between.
		final ArrayList<E> result = new ArrayList<E>(size());
		addAllTo(result);
		return result;
	}

	@NotNull
	@Override
	public E[] toArray(@NotNull E[] a) {
		return toArrayList().toArray(a);
	}

	private class MyIterator implements Iterator<E> {

		@NotNull
		private final Iterator<IterableWithSize<? extends E>> mainIterator;

		private Iterator<? extends E> currentSubIterator;

		private MyIterator() {
			mainIterator = elements.iterator();
			// Null only when no source was left after construction, and hasNext then reports the
			// iteration as finished.
			currentSubIterator = mainIterator.hasNext() ? mainIterator.next().iterator()
					: null;
		}

		@Override
		public boolean hasNext() {
			if (currentSubIterator == null) {
				return false;
			}
			while (!currentSubIterator.hasNext()) {
				if (!mainIterator.hasNext()) {
					return false;
				}
				// Moves to the next source, skipping any that has become empty since construction.
				currentSubIterator = mainIterator.next().iterator();
			}
			return true;
		}

		@Override
		public E next() {
			// Calling hasNext first moves currentSubIterator onto a source with an element left,
			// so next never reads from an exhausted source.
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return currentSubIterator.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
