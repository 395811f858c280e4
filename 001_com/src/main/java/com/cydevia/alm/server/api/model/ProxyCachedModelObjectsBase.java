/*
 * Keeps a bounded cache of model objects keyed by reference; subclasses fill it lazily by calling
 * getCachedObject, which loads misses through getObjectImpl. The cache is used only in read-only
 * transactions and only after setCacheSize has set a positive size. Every entry belongs to the one
 * baseline revision stored in cacheForBaselineRevision.
 */
package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.WithCache;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProxyCachedModelObjectsBase<T extends ModelObject, R extends ModelObjectReference> extends ProxyModelObjectsBase<T, R> implements WithCache {
	
	@Nullable
	private String cacheForBaselineRevision = null;
	private int cacheSize = 0;
	
	/**
	 * The map keeps insertion order and removes its oldest entry once a put makes it larger than
	 * cacheSize. With cacheSize 2, storing a third distinct reference evicts the first one stored,
	 * however recently that one was read.
	 */
	private final LinkedHashMap<R, T> cache = new LinkedHashMap<R, T>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<R, T> eldest) {
			if (this.size() > cacheSize) {
				return true;
			}
			return false;
		}
	};
	
	@NotNull
	protected final InternalReadOnlyTransaction transaction;
	
	public ProxyCachedModelObjectsBase(@NotNull InternalReadOnlyTransaction transaction_) {
		this.transaction = transaction_;
	}
	
	@Override
	public void setCacheSize(int size) {
		this.cacheSize = size;
	}
	
	@Nullable
	protected T getCachedObject(@NotNull R reference) {
		if (!transaction.isReadOnly()) {
			// do not cache in read-write transaction
			return null;
		}
		if (cacheSize <= 0) {
			// cache is turned off
			return null;
		}
		String baselineRevision = transaction.context().baselineRevision();
		// Objects are served only for the revision they were loaded under. An empty cache may be
		// rebound to the current revision below; any other mismatch skips the cache and returns
		// null.
		if (!(ObjectUtils.areEqual(baselineRevision, cacheForBaselineRevision) || cache.isEmpty())) {
			// cache holds objects of a different revision
			return null;
		}
		T object = cache.get(reference);
		if (object == null) {
			cacheForBaselineRevision = baselineRevision;
			object = getObjectImpl(reference);
			cache.put(reference, object);
		}
		return object;
	}
	
	@NotNull
	protected abstract T getObjectImpl(@NotNull R reference);
	
}
