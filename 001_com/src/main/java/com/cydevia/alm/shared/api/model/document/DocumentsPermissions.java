package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.space.SpaceSelector;

import org.jetbrains.annotations.NotNull;

public interface DocumentsPermissions
{

	/**
	 * Picks a space to get the per-space read and create rights.
	 */
	@NotNull
	SpaceSelector<DocumentsInSpacePermissions> inSpace();

	boolean use();

	boolean branch();

	boolean insertReferencedWorkItems();
}
