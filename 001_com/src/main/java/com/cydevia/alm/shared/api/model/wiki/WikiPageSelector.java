package com.cydevia.alm.shared.api.model.wiki;

import com.cydevia.alm.shared.api.model.ModelObjectSelector;
import com.cydevia.alm.shared.api.model.space.SpaceReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WikiPageSelector<T> extends ModelObjectSelector<T, WikiPageSelector<T>, WikiPageReference>
{

	/**
	 * Project of the space given next; null selects the repository.
	 */
	@NotNull
	WikiPageSelector<T> project(@Nullable String projectId);

	/**
	 * Finds the page by space path and name, in the project given to project(...).
	 */
	@NotNull
	T spaceAndName(@Nullable String spacePath, @NotNull String pageName);

	@NotNull
	T spaceReferenceAndName(@NotNull SpaceReference spaceReference, @NotNull String pageName);
}
