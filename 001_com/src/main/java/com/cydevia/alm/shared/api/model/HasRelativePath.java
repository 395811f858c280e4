/*
 * Renders a non-null path relative to a base project id, which may be null.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HasRelativePath {
	@NotNull
	public String toRelativePath(@Nullable String baseProjectId);
}
