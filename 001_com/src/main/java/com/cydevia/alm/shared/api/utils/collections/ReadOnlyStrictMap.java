/*
 * Read-only map contract for GWT RPC and Java serialization. It covers lookups, identity search of
 * values and copying into another map, and offers both a live unmodifiable view from asMap and a
 * separate copy from toMap.
 */
package com.cydevia.alm.shared.api.utils.collections;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReadOnlyStrictMap<K, V> extends IsSerializable, Serializable {

	int size();

	boolean isEmpty();

	boolean containsKey(@NotNull K key);

	boolean containsValue(@Nullable V value);

	@Nullable
	V get(@NotNull K key);

	@Nullable
	K findKeyForValueIfSame(@NotNull V value);

	void putAllTo(@NotNull Map<? super K, ? super V> m);

	/**
	 * Возвращает обёртку (неизменяемую) над собой.
	 */
	@NotNull
	Map<K, V> asMap();

	@NotNull
	Map<K, V> toMap();

	@NotNull
	ImmutableStrictMap<K, V> toImmutable();

	@NotNull
	Set<K> keySet();

	@NotNull
	Collection<V> values();

	@NotNull
	Set<Map.Entry<K, V>> entrySet();

}
