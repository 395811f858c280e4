package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

/**
 * Search and selection are limited to one prototype.
 */
public interface ModelObjectsBase<T extends ModelObject, R extends ModelObjectReference> extends HasSelector<ModelObjectSelector<? extends T, ?, R>> {
	/**
	 * Makes search that returns model objects of this particular prototype.
	 */
	@NotNull ModelObjectsSearch<? extends T> search();
	
	@NotNull PrototypeEnum prototype();
}
