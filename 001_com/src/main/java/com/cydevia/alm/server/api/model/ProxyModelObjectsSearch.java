/*
 * Builds Lucene-style searches over one prototype's old API objects and runs them through the
 * platform data service. Objects found are wrapped lazily into model objects through the
 * collection's getBy selector. Subclasses can widen the query by overriding createFullQuery.
 */
package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Immutable query search over old API objects; each setter returns a new search. */
public class ProxyModelObjectsSearch<T extends ModelObject> extends ModelObjectsSearchBase<T> implements ModelObjectsSearch<T> {
	
	@NotNull
	protected final ProxyModelObjectsBase<T, ?> objects;
	
	protected final String query;
	
	@Nullable
	protected final String sort;
	
	@Nullable
	protected final String revision;
	
	/**
	 * A limit of -1 is the default that the public constructor passes when no limit has been set.
	 */
	protected final int limit;
	
	@Nullable
	protected final String defaultSort;
	
	public ProxyModelObjectsSearch(@NotNull ProxyModelObjectsBase<T, ?> objects_, @Nullable String defaultSort_) {
		this(objects_, null, null, null, -1, defaultSort_);
	}
	
	protected ProxyModelObjectsSearch(@NotNull ProxyModelObjectsBase<T, ?> objects_, @Nullable String query_, @Nullable String sort_, @Nullable String revision_, int limit_, @Nullable String defaultSort_) {
		this.objects = objects_;
		this.query = query_;
		this.sort = sort_;
		this.revision = revision_;
		this.limit = limit_;
		this.defaultSort = defaultSort_;
	}
	
	@Override
	@NotNull
	public ModelObjectsSearch<T> query(@Nullable String query_) {
		return new ProxyModelObjectsSearch<T>(objects, query_, createFullSort(), revision, limit, defaultSort);
	}
	
	@Override
	@NotNull
	public ModelObjectsSearch<T> sort(@Nullable String sort_) {
		return new ProxyModelObjectsSearch<T>(objects, query, sort_, revision, limit, defaultSort);
	}
	
	@Override
	@NotNull
	public ModelObjectsSearch<T> baseline(@Nullable String revision_) {
		return new ProxyModelObjectsSearch<T>(objects, query, createFullSort(), revision_, limit, defaultSort);
	}
	
	@Override
	@NotNull
	public ModelObjectsSearch<T> limit(int limit_) {
		return new ProxyModelObjectsSearch<T>(objects, query, createFullSort(), revision, limit_, defaultSort);
	}
	
	@Override
	@NotNull
	@SuppressWarnings("unchecked")
	protected final IterableWithSize<T> execute() {
		// The data service is looked up from the platform at execution time, not held by the
		// search.
		IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		IPObjectList instances = dataService.searchInstancesInBaseline(objects.getOldApiPrototype(), createFullQuery(), createFullSort(), limit, revision);
		StrictList<IPObject> elements = new StrictListImpl<IPObject>(instances);
		// Elements are wrapped only when they are reached during iteration, so a caller who reads
		// only the size or the first few items avoids building the rest.
		return new LazyWrappingIterable<IPObject, T>(elements) {
			@Override
			@NotNull
			protected T wrap(@NotNull IPObject element) {
				return (T) objects.getBy().oldApiObject(element);
			}
		};
	}
	
	@NotNull
	protected String createFullQuery() {
		return query;
	}
	
	@Nullable
	protected final String createFullSort() {
		if (StringUtils.isEmptyTrimmed(sort)) {
			return defaultSort;
		} else if (StringUtils.isEmptyTrimmed(defaultSort)) {
			return sort;
		} else {
			return sort + " " + defaultSort;
		}
	}
	
	@Override
	@Nullable
	protected String createSizeCacheKey() {
		// Sizes are cached only when the search is pinned to a baseline. With revision "42", limit
		// -1 and query "a:b" the key is "Lucene/", then the prototype name, then "/42/-1/a:b". A
		// null query appears as "null" through string concatenation.
		if (revision == null) {
			// can not store size in cache without revision info
			return null;
		}
		return "Lucene/" + objects.prototype().name() + "/" + revision + "/" + limit + "/" + query;
	}
	
}
