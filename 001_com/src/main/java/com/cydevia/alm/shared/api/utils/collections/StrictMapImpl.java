/*
 * Stores entries in a LinkedHashMap in insertion order, and values may be null. Null keys are
 * rejected with NullPointerException on put, on lookup and on bulk copy from a standard Map. The
 * convenience constructors chain through put, one pair at a time. Callers can read through live
 * key, value and entry views, through a live Map adapter from asMap, or from an independent copy
 * from toMap.
 */
package com.cydevia.alm.shared.api.utils.collections;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StrictMapImpl<K, V> implements StrictMap<K, V>, IsSerializable, Serializable {
	
	@NotNull
	private LinkedHashMap<K, V> map;
	
	public StrictMapImpl() {
		super();
		map = new LinkedHashMap<K, V>();
	}
	
	public StrictMapImpl(@NotNull final Map<K, V> map) {
		this();
		// A null key throws during construction; values are copied as they are, null included.
		for (final Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			final K key = entry.getKey();
			checkNotNull(key);
			this.map.put(key, entry.getValue());
		}
	}
	
	public StrictMapImpl(@NotNull final ReadOnlyStrictMap<K, V> map) {
		this();
		// The source writes straight into the backing map, so this path does not run the key
		// check.
		map.putAllTo(this.map);
	}
	
	public StrictMapImpl(@NotNull final K key, @Nullable final V value) {
		this();
		put(key, value);
	}
	
	public StrictMapImpl(@NotNull final K key1, @Nullable final V value1, @NotNull final K key2, @Nullable final V value2) {
		// Pairs are put in order, so a repeated key keeps its first position but takes the later
		// value: (a, 1, a, 2) gives {a=2} with size 1.
		this(key1, value1);
		put(key2, value2);
	}
	
	public StrictMapImpl(@NotNull final K key1, @Nullable final V value1, @NotNull final K key2, @Nullable final V value2, @NotNull final K key3,
			@Nullable final V value3) {
		this(key1, value1, key2, value2);
		put(key3, value3);
	}
	
	public StrictMapImpl(@NotNull final K key1, @Nullable final V value1, @NotNull final K key2, @Nullable final V value2, @NotNull final K key3,
			@Nullable final V value3, @NotNull final K key4, @Nullable final V value4) {
		this(key1, value1, key2, value2, key3, value3);
		put(key4, value4);
	}
	
	public StrictMapImpl(@NotNull final K key1, @Nullable final V value1, @NotNull final K key2, @Nullable final V value2, @NotNull final K key3,
			@Nullable final V value3, @NotNull final K key4, @Nullable final V value4, @NotNull final K key5, @Nullable final V value5) {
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
	public boolean containsKey(@NotNull final K key) {
		// A null key throws here rather than answering false.
		checkNotNull(key);
		return map.containsKey(key);
	}
	
	@Override
	public boolean containsValue(@Nullable final V value) {
		return map.containsValue(value);
	}
	
	@Override
	@Nullable
	public V get(@NotNull final K key) {
		checkNotNull(key);
		return map.get(key);
	}
	
	@Override
	@Nullable
	public V put(@NotNull final K key, @Nullable final V value) {
		checkNotNull(key);
		return map.put(key, value);
	}
	
	@Override
	@Nullable
	public V remove(@NotNull final K key) {
		// No key check here, unlike get and put.
		return map.remove(key);
	}
	
	@Override
	public void removeAll(@NotNull final Iterable<K> keys) {
		for (final K key : keys) {
			remove(key);
		}
	}
	
	@Override
	@Nullable
	public K removeValueIfSame(@NotNull final V value) {
		final K key = findKeyForValueIfSame(value);
		if (key != null) {
			map.remove(key);
		}
		return key;
	}
	
	@Override
	@Nullable
	public K findKeyForValueIfSame(@NotNull final V value) {
		// Values are compared by identity, not by equals, and the first match in insertion order
		// wins, so removeValueIfSame drops at most one entry.
		for (final Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			if (entry.getValue() == value) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	@Override
	public void putAll(@NotNull final ReadOnlyStrictMap<? extends K, ? extends V> map) {
		// Copies through the source's Map view without this class's key check.
		this.map.putAll(map.asMap());
	}
	
	@Override
	public void putAll(@NotNull final Map<? extends K, ? extends V> map) {
		for (final Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			final K key = entry.getKey();
			checkNotNull(key);
			this.map.put(key, entry.getValue());
		}
	}
	
	private void checkNotNull(final K key) {
		if (key == null) {
			throw new NullPointerException("Key is null.");
		}
	}
	
	@Override
	public void putAllTo(@NotNull final Map<? super K, ? super V> m) {
		// The target receives the adapter view, so entries are read from the live backing map.
		m.putAll(asMap());
	}
	
	@Override
	public void clear() {
		map.clear();
	}
	
	@Override
	@NotNull
	public Set<K> keySet() {
		// The key, value and entry sets are the backing map's own views, so removals through them
		// change this map.
		return map.keySet();
	}
	
	@Override
	@NotNull
	public Collection<V> values() {
		return map.values();
	}
	
	@Override
	@NotNull
	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}
	
	@Override
	public String toString() {
		return map.toString();
	}
	
	@Override
	@NotNull
	public ImmutableStrictMap<K, V> toImmutable() {
		return new ImmutableStrictMap<K, V>(this);
	}
	
	@Override
	@NotNull
	public Map<K, V> toMap() {
		// An independent copy in the same order; later changes on either side do not affect the
		// other.
		return new LinkedHashMap<K, V>(map);
	}
	
	@Override
	@NotNull
	public Map<K, V> asMap() {
		// Each call makes a new adapter that reads and writes the backing map; only put runs the
		// null-key check, while get and containsKey accept any Object.
		return new MapAdapter();
	}
	
	private class MapAdapter extends AbstractMap<K, V> implements IsSerializable, Serializable {
		
		@Override
		public Set<Map.Entry<K, V>> entrySet() {
			return map.entrySet();
		}
		
		@Override
		public V get(final Object key) {
			return map.get(key);
		}
		
		@Override
		public V put(final K key, final V value) {
			checkNotNull(key);
			return map.put(key, value);
		}
		
		@Override
		public boolean containsKey(final Object key) {
			return map.containsKey(key);
		}
		
		@Override
		public boolean containsValue(final Object value) {
			return map.containsValue(value);
		}
		
		@Override
		public V remove(final Object key) {
			return map.remove(key);
		}
		
	}
	
}
