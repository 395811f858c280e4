package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chain revision and suspect first, then call role. It returns LinkedWorkItem, so it ends the
 * chain.
 */
public interface CreateLinkCommand
{

	/**
	 * @return null if no linked work item was added
	 */
	@Nullable
	LinkedWorkItem role(@NotNull String role);

	/**
	 * @param revision <code>null</code> for current revision
	 */
	@NotNull
	CreateLinkCommand revision(@Nullable String revision);

	@NotNull
	CreateLinkCommand suspect(boolean suspect);

}
