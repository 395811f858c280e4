/*
 * Read-only map that keeps entries in insertion order in a LinkedHashMap and rejects null keys
 * while allowing null values. Entries are loaded only by the constructors; the fixed-arity ones
 * chain into the next smaller one, and each adds its last pair through the private put. Reads
 * delegate to the backing map. Every view handed out is wrapped unmodifiable, while toMap returns
 * an independent copy.
 */
package com.cydevia.alm.shared.api.utils.collections;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({ "unchecked" })
public final class ImmutableStrictMap<K, V> implements ReadOnlyStrictMap<K, V>, IsSerializable, Serializable {

	public static ImmutableStrictMap EMPTY = new ImmutableStrictMap();

	@NotNull
	private LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

	public ImmutableStrictMap() {
	}

	public ImmutableStrictMap(@NotNull Map<K, V> map) {
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			final K key = entry.getKey();
			checkNotNull(key);
			// Values are copied as they are, so null values pass, while a null key throws
			// NullPointerException.
			this.map.put(key, entry.getValue());
		}
	}

	public ImmutableStrictMap(@NotNull StrictMap<K, V> map) {
		map.putAllTo(this.map);
	}

	public ImmutableStrictMap(@NotNull K key, @Nullable V value) {
		put(key, value);
	}

	// A repeated key overwrites the earlier value but keeps its first position: (a,1,a,2) gives
	// {a=2} with size 1.
	public ImmutableStrictMap(@NotNull K key1, @Nullable V value1, @NotNull K key2, @Nullable V value2) {
		this(key1, value1);
		put(key2, value2);
	}

	public ImmutableStrictMap(@NotNull K key1, @Nullable V value1, @NotNull K key2, @Nullable V value2, @NotNull K key3, @Nullable V value3) {
		this(key1, value1, key2, value2);
		put(key3, value3);
	}

	public ImmutableStrictMap(@NotNull K key1, @Nullable V value1, @NotNull K key2, @Nullable V value2, @NotNull K key3, @Nullable V value3, @NotNull K key4, @Nullable V value4) {
		this(key1, value1, key2, value2, key3, value3);
		put(key4, value4);
	}

	public ImmutableStrictMap(@NotNull K key1, @Nullable V value1, @NotNull K key2, @Nullable V value2, @NotNull K key3, @Nullable V value3, @NotNull K key4, @Nullable V value4, @NotNull K key5, @Nullable V value5) {
		this(key1, value1, key2, value2, key3, value3, key4, value4);
		put(key5, value5);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(@NotNull K key) {
		// A null key throws NullPointerException here rather than being looked up; get does the
		// same.
		checkNotNull(key);
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(@Nullable V value) {
		return map.containsValue(value);
	}

	@Override
	@Nullable
	public V get(@NotNull K key) {
		checkNotNull(key);
		return map.get(key);
	}

	@Nullable
	private V put(@NotNull K key, @Nullable V value) {
		checkNotNull(key);
		return map.put(key, value);
	}

	@Nullable
	@Override
	public K findKeyForValueIfSame(@NotNull V value) {
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			if (entry.getValue() == value) {
				return entry.getKey();
			}
		}
		return null;
	}

	private void checkNotNull(K key) {
		if (key == null) {
			throw new NullPointerException("Key is null.");
		}
	}

	@Override
	public void putAllTo(@NotNull Map<? super K, ? super V> m) {
		// Passes a read-only wrapper, so the target cannot alter this map through the argument.
		m.putAll(Collections.unmodifiableMap(map));
	}

	@NotNull
	@Override
	public Set<K> keySet() {
		return Collections.unmodifiableSet(map.keySet());
	}

	@NotNull
	@Override
	public Collection<V> values() {
		return Collections.unmodifiableCollection(map.values());
	}

	@NotNull
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// Taken from the unmodifiable view, so setValue on these entries throws.
		return this.asMap().entrySet();
	}

	@Override
	public String toString() {
		return map.toString();
	}

	@NotNull
	@Override
	public Map<K, V> toMap() {
		// A fresh LinkedHashMap in the same order; changes to it do not reach this map, unlike the
		// asMap view.
		return new LinkedHashMap<K, V>(map);
	}

	@NotNull
	@Override
	public Map<K, V> asMap() {
		return Collections.unmodifiableMap(map);
	}

	@NotNull
	@Override
	public ImmutableStrictMap<K, V> toImmutable() {
		return this;
	}
}
