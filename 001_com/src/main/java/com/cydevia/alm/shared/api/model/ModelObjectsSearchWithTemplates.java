/*
 * Extends the object search with a way to narrow it to templates.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface ModelObjectsSearchWithTemplates<T extends ModelObject> extends ModelObjectsSearch<T> {

	/**
	 * Restricts the search to templates.
	 */
	@NotNull ModelObjectsSearch<T> templates();
}
