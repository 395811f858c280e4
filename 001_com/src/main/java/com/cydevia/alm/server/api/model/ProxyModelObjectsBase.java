/*
 * Base for per-prototype model object collections. Each subclass names its old API prototype,
 * which searches pass to the data service. The default search uses no default sort.
 */
package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;

import org.jetbrains.annotations.NotNull;

public abstract class ProxyModelObjectsBase<T extends ModelObject, R extends ModelObjectReference> implements ModelObjectsBase<T, R> {
	
	@Override
	@NotNull
	public ModelObjectsSearch<? extends T> search() {
		return new ProxyModelObjectsSearch<T>(this, null);
	}
	
	@NotNull
	public abstract String getOldApiPrototype();
	
}
