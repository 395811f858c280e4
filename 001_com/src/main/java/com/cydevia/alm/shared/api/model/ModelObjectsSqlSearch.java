package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Raw SQL search whose results may be of any model object type.
 */
public interface ModelObjectsSqlSearch extends IterableWithSize<ModelObject> {
	/**
	 * Sets or resets the baseline for the search.
	 * 
	 * @param baseline the baseline for the search. null means no baseline.
	 */
	@NotNull ModelObjectsSqlSearch baseline(@Nullable String baseline);
}
