package com.cydevia.alm.shared.api.model;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for searching model objects of any prototype.
 */
public interface ModelObjects {
	
	/**
	 * Makes search that returns model objects (represented as {@link ModelObject}).
	 * 
	 * @return the search object.
	 */
	@NotNull PrototypeSelectorPlural<ModelObjectsSearch<ModelObject>> search();
		
	/**
	 * Makes an SQL search.
	 * 
	 * @param search the SQL query.
	 * @return the result of the SQL search.
	 */
	@NotNull ModelObjectsSqlSearch searchBySql(@NotNull String search);
	
	/**
	 * Returns model object for the object of old API instance.
	 * 
	 * @param object the old API object
	 * @return the object of new API
	 */
	@GwtIncompatible @NotNull <T extends ModelObject> T getForOldApiObject(@NotNull IPObject object);
}
