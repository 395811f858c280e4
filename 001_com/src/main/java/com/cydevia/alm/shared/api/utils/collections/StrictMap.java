/*
 * Mutable map contract over the read-only map, where keys are annotated non-null and values may be
 * null, with bulk put from either strict or standard maps.
 */
package com.cydevia.alm.shared.api.utils.collections;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StrictMap<K, V> extends ReadOnlyStrictMap<K, V> {
	
	@Nullable
	V put(@NotNull final K key, @Nullable final V value);
	
	@Nullable
	V remove(@NotNull final K key);
	
	void removeAll(@NotNull final Iterable<K> keys);
	
	@Nullable
	K removeValueIfSame(@NotNull final V value);
	
	void putAll(@NotNull final ReadOnlyStrictMap<? extends K, ? extends V> map);
	
	void putAll(@NotNull final Map<? extends K, ? extends V> map);
	
	void clear();
	
}
