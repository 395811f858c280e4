/*
 * Wraps an ArrayList so that every insert or replace path rejects null with NullPointerException,
 * including the live List view from asList. Order and duplicates are kept as in ArrayList, and
 * index errors surface as the ArrayList's IndexOutOfBoundsException. Transforms map elements one
 * by one into new lists in the same order. Equality is checked against any ReadOnlyStrictList by
 * comparing list views.
 */
package com.cydevia.alm.shared.api.utils.collections;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StrictListImpl<E> implements StrictList<E> {
	@NotNull
	private ArrayList<E> list;
	
	public StrictListImpl() {
		super();
		list = new ArrayList<E>();
	}
	
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public StrictListImpl(@Nullable final E... elements) {
		this();
		if (elements != null) {
			for (final E element : elements) {
				add(element);
			}
		}
	}
	
	public StrictListImpl(@NotNull final Iterable<? extends E> elements) {
		this();
		addAll(elements);
	}
	
	@Override
	public void addAllTo(@NotNull final Collection<? super E> c) {
		// The target gets a read-only wrapper, so its addAll cannot modify this list.
		c.addAll(Collections.unmodifiableCollection(list));
	}
	
	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	@Override
	public int size() {
		return list.size();
	}
	
	@Override
	public boolean contains(@NotNull final E element) {
		// Nulls are never stored, so a null argument returns false.
		return list.contains(element);
	}
	
	@Override
	public boolean containsAll(@NotNull final Iterable<? extends E> elements) {
		for (final E element : elements) {
			if (element == null || !list.contains(element)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean add(@NotNull final E element) {
		checkNotNull(element);
		return list.add(element);
	}
	
	@Override
	public void add(final int index, @NotNull final E element) {
		checkNotNull(element);
		list.add(index, element);
	}
	
	@Override
	public boolean addAll(@NotNull final Iterable<? extends E> elements) {
		// A null stops the loop with NullPointerException, and the elements appended before it
		// stay in the list.
		for (final E element : elements) {
			checkNotNull(element);
			list.add(element);
		}
		return true;
	}
	
	@Override
	public boolean addAll(int index, @NotNull Iterable<? extends E> elements) {
		for (final E element : elements) {
			checkNotNull(element);
			// Advancing the index keeps the input order: inserting [a, b] at 1 into [x, y] gives
			// [x, a, b, y].
			list.add(index, element);
			index++;
		}
		return true;
	}
	
	@Override
	public boolean remove(@Nullable final E element) {
		return list.remove(element);
	}
	
	@Override
	@NotNull
	public E remove(final int index) {
		return list.remove(index);
	}
	
	@Override
	public boolean removeAll(@NotNull final Iterable<? extends E> elements) {
		boolean modified = false;
		for (final E element : elements) {
			if (element != null) {
				modified |= list.remove(element);
			}
		}
		return modified;
	}
	
	@Override
	public boolean retainAll(@NotNull final Iterable<? extends E> elements) {
		final ArrayList<E> copy = new ArrayList<E>();
		// Copied into a list because ArrayList.retainAll takes a Collection; every occurrence of
		// an element absent from the copy is removed.
		CollectionUtils.addAllFromTo(elements, copy);
		return list.retainAll(copy);
	}
	
	@Override
	public void clear() {
		list.clear();
	}
	
	@Override
	public int indexOf(@Nullable final E element) {
		return list.indexOf(element);
	}
	
	@Override
	public int indexOfInstance(@Nullable final E instance, final int lastKnownIndex) {
		// A null instance returns -1 without searching; otherwise the position hint is passed to
		// the helper unchanged.
		if (instance == null) {
			return -1;
		}
		return CollectionUtils.indexOfInstance(list, instance, lastKnownIndex);
	}
	
	@Override
	@NotNull
	public E get(final int index) {
		return list.get(index);
	}
	
	@Override
	@NotNull
	public E getLast() {
		// On an empty list this asks for index -1, which throws IndexOutOfBoundsException.
		return get(size() - 1);
	}
	
	@Override
	@NotNull
	public E set(final int index, @NotNull final E element) {
		checkNotNull(element);
		return list.set(index, element);
	}
	
	@Override
	public Iterator<E> iterator() {
		return list.iterator();
	}
	
	private void checkNotNull(@Nullable final E element) {
		if (element == null) {
			throw new NullPointerException("null elements not allowed.");
		}
	}
	
	@Override
	@NotNull
	public <T> StrictListImpl<T> toTransformed(@NotNull final StrictTransformer<E, T> transformer) {
		final StrictListImpl<T> transformed = new StrictListImpl<T>();
		for (final E element : list) {
			transformed.add(transformer.transform(element));
		}
		return transformed;
	}
	
	@Override
	@NotNull
	public <T> StrictListImpl<T> toTransformed(@NotNull final NotStrictTransformer<E, T> transformer) {
		// Null results are skipped, so the new list can be shorter than this one while keeping
		// relative order.
		final StrictListImpl<T> transformed = new StrictListImpl<T>();
		for (final E element : list) {
			final T t = transformer.transform(element);
			if (t != null) {
				transformed.add(t);
			}
		}
		return transformed;
	}
	
	@Override
	@NotNull
	public ImmutableStrictList<E> toImmutable() {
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
		// Follows ArrayList.toArray: an array that is too small is replaced by a new one, and in a
		// larger one the slot after the last element is set to null.
		return list.toArray(a);
	}
	
	@Override
	@NotNull
	public String toString() {
		return list.toString();
	}
	
	@Override
	public int hashCode() {
		return list.hashCode();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Works against any ReadOnlyStrictList implementation through its asList view; hashCode
		// uses the List hash rule, so equal lists hash alike.
		if (obj instanceof ReadOnlyStrictList) {
			final ReadOnlyStrictList other = (ReadOnlyStrictList) obj;
			return list.equals(other.asList());
		}
		return false;
	}
	
	@Override
	@NotNull
	public List<E> asList() {
		// Returns a live view with index access; writes through it reach the backing list and
		// still reject null.
		return new ListAdapter();
	}
	
	private final class ListAdapter extends AbstractList<E> implements RandomAccess, IsSerializable, Serializable {
		
		@Override
		public E get(final int index) {
			return list.get(index);
		}
		
		@Override
		public int size() {
			return list.size();
		}
		
		@Override
		public E set(final int index, final E element) {
			checkNotNull(element);
			return list.set(index, element);
		}
		
		@Override
		public boolean add(final E element) {
			checkNotNull(element);
			return list.add(element);
		}
		
		@Override
		public void add(final int index, final E element) {
			checkNotNull(element);
			list.add(index, element);
		}
		
		@Override
		public boolean remove(final Object o) {
			return list.remove(o);
		}
		
		@Override
		public E remove(final int index) {
			return list.remove(index);
		}
		
	}
	
}
