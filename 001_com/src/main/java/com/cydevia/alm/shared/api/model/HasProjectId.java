/*
 * Exposes the owning project id, which may be null when absent.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.Nullable;

public interface HasProjectId {
	@Nullable
	public String projectId();
}
