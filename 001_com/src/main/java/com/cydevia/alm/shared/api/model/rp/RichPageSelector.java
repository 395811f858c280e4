package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.model.ModelObjectSelector;
import com.cydevia.alm.shared.api.model.space.SpaceReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RichPageSelector<T> extends ModelObjectSelector<T, RichPageSelector<T>, RichPageReference>
{

	/**
	 * Project of the space given next; null selects the repository.
	 */
	@NotNull
	RichPageSelector<T> project(@Nullable String projectId);

	/**
	 * Space path within the project set by project(); the space path may be null.
	 */
	@NotNull
	T spaceAndName(@Nullable String spacePath, @NotNull String pageName);

	/**
	 * Takes project and space from the reference instead.
	 */
	@NotNull
	T spaceReferenceAndName(@NotNull SpaceReference spaceReference, @NotNull String pageName);
}
