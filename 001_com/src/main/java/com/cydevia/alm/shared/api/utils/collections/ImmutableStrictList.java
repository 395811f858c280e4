/*
 * Read-only list that rejects null elements and copies them on construction into its own
 * ArrayList, which no method of the class changes afterwards. Queries delegate to that list, and
 * identity lookup goes through CollectionUtils.indexOfInstance. Transformations build a new list
 * through StrictListImpl and freeze it with toImmutable. asList exposes the same backing list as a
 * java.util.List view, and equality compares element by element against any ReadOnlyStrictList
 * through that view.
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

@SuppressWarnings({ "unchecked" })
public final class ImmutableStrictList<E> implements ReadOnlyStrictList<E> {

	public static ImmutableStrictList EMPTY = new ImmutableStrictList();

	@NotNull
	private ArrayList<E> list = new ArrayList<E>();

	private ImmutableStrictList() {
	}

	// A null varargs array yields an empty list, while any null element throws
	// NullPointerException.
	public ImmutableStrictList(@Nullable E... elements) {
		if (elements != null) {
			for (E element : elements) {
				checkNotNull(element);
				list.add(element);
			}
		}
	}

	public ImmutableStrictList(@NotNull Iterable<? extends E> elements) {
		for (E element : elements) {
			checkNotNull(element);
			list.add(element);
		}
	}

	@Override
	public void addAllTo(@NotNull Collection<? super E> collection) {
		// Hands the target a read-only wrapper, so addAll on the target cannot modify the backing
		// list through its argument.
		collection.addAll(Collections.unmodifiableCollection(list));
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
	public boolean contains(@NotNull E element) {
		return list.contains(element);
	}

	@Override
	public boolean containsAll(@NotNull Iterable<? extends E> elements) {
		for (E element : elements) {
			// No null is ever stored, so a null element in the argument makes the result false; an
			// empty argument gives true.
			if (element == null || !list.contains(element)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int indexOf(@Nullable E element) {
		return list.indexOf(element);
	}

	@Override
	public int indexOfInstance(@Nullable E instance, int lastKnownIndex) {
		// Null elements are never stored, so a null instance cannot be found and -1 is returned
		// without searching.
		if (instance == null) {
			return -1;
		}
		return CollectionUtils.indexOfInstance(list, instance, lastKnownIndex);
	}

	@NotNull
	@Override
	public E get(int index) {
		return list.get(index);
	}

	@NotNull
	@Override
	public E getLast() {
		// On an empty list this asks for index -1, and the backing ArrayList throws
		// IndexOutOfBoundsException.
		return get(size() - 1);
	}

	@Override
	public Iterator<E> iterator() {
		return new ReadOnlyIteratorWrapper<E>(list.iterator());
	}

	private void checkNotNull(@Nullable E element) {
		if (element == null) {
			throw new NullPointerException("null elements not allowed.");
		}
	}

	@NotNull
	@Override
	public <T> ImmutableStrictList<T> toTransformed(@NotNull StrictTransformer<E, T> transformer) {
		final StrictListImpl<T> transformed = new StrictListImpl<T>();
		for (E element : list) {
			transformed.add(transformer.transform(element));
		}
		return transformed.toImmutable();
	}

	@NotNull
	@Override
	public <T> ImmutableStrictList<T> toTransformed(@NotNull NotStrictTransformer<E, T> transformer) {
		final StrictListImpl<T> transformed = new StrictListImpl<T>();
		for (E element : list) {
			T t = transformer.transform(element);
			// Null results are dropped, so the result can be shorter than this list: mapping [a,
			// b, c] with b mapped to null gives two elements.
			if (t != null) {
				transformed.add(t);
			}
		}
		return transformed.toImmutable();
	}

	@NotNull
	@Override
	public String toString() {
		return list.toString();
	}

	@NotNull
	@Override
	public ArrayList<E> toArrayList() {
		ArrayList<E> result = new ArrayList<E>();
		addAllTo(result);
		return result;
	}

	@NotNull
	@Override
	public E[] toArray(@NotNull E[] a) {
		return list.toArray(a);
	}

	@Override
	public int hashCode() {
		return list.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof ReadOnlyStrictList) {
			ReadOnlyStrictList other = (ReadOnlyStrictList) obj;
			// Compares against the other list's asList view, so two lists with equal elements in
			// the same order are equal whatever their class; hashCode uses the same backing list.
			return list.equals(other.asList());
		} else {
			return false;
		}
	}

	@NotNull
	@Override
	public ImmutableStrictList<E> toImmutable() {
		return this;
	}

	@NotNull
	@Override
	public List<E> asList() {
		return new ListAdapter();
	}

	// Live view of the backing list. AbstractList builds iteration, equals and hashCode from get
	// and size, and its mutators throw UnsupportedOperationException.
	private final class ListAdapter extends AbstractList<E> implements RandomAccess, IsSerializable, Serializable {

		@Override
		public E get(int index) {
			return list.get(index);
		}

		@Override
		public int size() {
			return list.size();
		}

	}
}
