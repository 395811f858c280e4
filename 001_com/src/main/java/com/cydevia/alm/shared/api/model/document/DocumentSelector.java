package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.ModelObjectSelector;
import com.cydevia.alm.shared.api.model.space.SpaceReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DocumentSelector<T> extends ModelObjectSelector<T, DocumentSelector<T>, DocumentReference>
{

	/**
	 * Selects by project, space id and name; the space id may be null.
	 */
	@NotNull
	T projectSpaceAndName(@NotNull String projectId, @Nullable String spaceId, @NotNull String name);

	/**
	 * Same selection, taking project and space from the reference.
	 */
	@NotNull
	T spaceReferenceAndName(@NotNull SpaceReference spaceReference, @NotNull String name);
}
