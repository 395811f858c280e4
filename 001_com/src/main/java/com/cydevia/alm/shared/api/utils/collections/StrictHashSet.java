/*
 * Keeps non-null elements in insertion order in a LinkedHashSet. Every add path rejects null with
 * NullPointerException, including the live Set view from asSet. Bulk operations take any Iterable.
 * The toTransformed methods build new sets by mapping each element, so results that are equal
 * collapse into one. Equality and hash code come from the backing set, so two instances with the
 * same elements are equal whatever order they were added in.
 */
package com.cydevia.alm.shared.api.utils.collections;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StrictHashSet<E> implements StrictCollection<E> {
	@NotNull
	private LinkedHashSet<E> set;
	
	public StrictHashSet() {
		super();
		set = new LinkedHashSet<E>();
	}
	
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public StrictHashSet(@Nullable final E... elements) {
		this();
		if (elements != null) {
			for (final E element : elements) {
				add(element);
			}
		}
	}
	
	public StrictHashSet(@NotNull final Iterable<? extends E> elements) {
		this();
		addAll(elements);
	}
	
	@Override
	public void addAllTo(@NotNull final Collection<? super E> c) {
		// The target receives a read-only wrapper, so its addAll cannot write back into this set.
		c.addAll(Collections.unmodifiableCollection(set));
	}
	
	@Override
	public boolean isEmpty() {
		return set.isEmpty();
	}
	
	@Override
	public int size() {
		return set.size();
	}
	
	@Override
	public boolean contains(@Nullable final E element) {
		if (isEmpty()) {
			return false;
		}
		return set.contains(element);
	}
	
	@Override
	public boolean containsAll(@NotNull final Iterable<? extends E> elements) {
		for (final E element : elements) {
			if (element == null || !set.contains(element)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean add(@NotNull final E element) {
		checkNotNull(element);
		return set.add(element);
	}
	
	@Override
	public boolean addAll(@NotNull final Iterable<? extends E> elements) {
		// A null stops the loop with NullPointerException, and the elements before it stay added.
		for (final E element : elements) {
			checkNotNull(element);
			set.add(element);
		}
		return true;
	}
	
	@Override
	public boolean remove(@Nullable final E element) {
		return set.remove(element);
	}
	
	@Override
	public boolean removeAll(@NotNull final Iterable<? extends E> elements) {
		boolean modified = false;
		for (final E element : elements) {
			if (element != null) {
				modified |= set.remove(element);
			}
		}
		return modified;
	}
	
	@Override
	public boolean retainAll(@NotNull final Iterable<? extends E> elements) {
		final ArrayList<E> copy = new ArrayList<E>();
		// The Iterable is copied into a list because LinkedHashSet.retainAll needs a Collection;
		// elements missing from the copy are dropped.
		CollectionUtils.addAllFromTo(elements, copy);
		return set.retainAll(copy);
	}
	
	@Override
	public void clear() {
		set.clear();
	}
	
	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}
	
	private void checkNotNull(@Nullable final E element) {
		if (element == null) {
			throw new NullPointerException("null elements not allowed.");
		}
	}
	
	@Override
	@NotNull
	public <T> StrictHashSet<T> toTransformed(@NotNull final NotStrictTransformer<E, T> transformer) {
		// Null results are skipped, and results equal to each other end up as one element, so the
		// new set can be smaller than this one.
		final StrictHashSet<T> transformed = new StrictHashSet<T>();
		for (final E element : set) {
			final T t = transformer.transform(element);
			if (t != null) {
				transformed.add(t);
			}
		}
		return transformed;
	}
	
	@Override
	@NotNull
	public <T> StrictHashSet<T> toTransformed(@NotNull final StrictTransformer<E, T> transformer) {
		final StrictHashSet<T> transformed = new StrictHashSet<T>();
		for (final E element : set) {
			// A null result makes add throw, so the transformer must return non-null values.
			transformed.add(transformer.transform(element));
		}
		return transformed;
	}
	
	@NotNull
	public ImmutableStrictList<E> toImmutableList() {
		return new ImmutableStrictList<E>(this);
	}
	
	@Override
	@NotNull
	public ArrayList<E> toArrayList() {
		final ArrayList<E> result = new ArrayList<E>();
		addAllTo(result);
		return result;
	}
	
	@Override
	@NotNull
	public E[] toArray(@NotNull final E[] a) {
		// The array length must match the size exactly, and it is filled in iteration order: a set
		// built by adding c, a, b gives [c, a, b].
		final int size = size();
		if (size != a.length) {
			throw new IllegalArgumentException();
		}
		int i = 0;
		for (final E element : this) {
			a[i] = element;
			i++;
		}
		return a;
	}
	
	@Override
	@NotNull
	public String toString() {
		return set.toString();
	}
	
	@Override
	public int hashCode() {
		return set.hashCode();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof StrictHashSet) {
			final StrictHashSet other = (StrictHashSet) obj;
			return set.equals(other.set);
		}
		return false;
	}
	
	@NotNull
	public Set<E> asSet() {
		// Returns a live view; changes through it, including removal through its iterator, reach
		// this set, and each call makes a new adapter.
		return new SetAdapter();
	}
	
	private class SetAdapter extends AbstractSet<E> implements IsSerializable, Serializable {
		
		@Override
		public Iterator<E> iterator() {
			return set.iterator();
		}
		
		@Override
		public int size() {
			return set.size();
		}
		
		@Override
		public boolean add(final E e) {
			checkNotNull(e);
			return set.add(e);
		}
		
		@Override
		public boolean contains(final Object o) {
			return set.contains(o);
		}
		
		@Override
		public boolean remove(final Object o) {
			return set.remove(o);
		}
		
	}
	
}
