package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each setter returns the search so the calls can be chained; results come through iteration.
 */
public interface ModelObjectsSearch<T extends ModelObject> extends IterableWithSize<T> {
	/**
	 * Sets the query for the search. 
	 * 
	 * @param query - the query. null means no query.
	 */
	@NotNull ModelObjectsSearch<T> query(@Nullable String query);
	
	/**
	 * Sets the sort parameter for the search.
	 * 
	 * @param sort - the sort. null means no sort.
	 */
	@NotNull ModelObjectsSearch<T> sort(@Nullable String sort);
	
	/**
	 * Sets the baseline for the search.
	 * 
	 * @param baseline - the baseline. null means no baseline.
	 */
	@NotNull ModelObjectsSearch<T> baseline(@Nullable String baseline);
	
	/**
	 * Sets the limit for the search.
	 *  
	 * @param limit - the limit for the search.
	 */
	@NotNull ModelObjectsSearch<T> limit(int limit);
}
