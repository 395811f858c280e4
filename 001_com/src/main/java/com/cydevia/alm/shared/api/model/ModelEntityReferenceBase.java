/*
 * Base for typed entity references, with T and R binding each entity to its own reference class.
 * toString() prints the path; subclasses get helpers for relative paths and argument checks.
 */
package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModelEntityReferenceBase<T extends ModelEntityBase<T, R>, R extends ModelEntityReferenceBase<T, R>> implements ModelEntityReference {

	@Override
	public abstract @NotNull T get(@NotNull ReadOnlyTransaction transaction);
	
	@Override
	public String toString() {
		return toPath();
	}

	protected final @NotNull String toRelativePathImpl(@Nullable String baseProjectId, @NotNull String projectId, @NotNull String id) {
		// The same project gives the bare id; any other base, or null, falls back to toPath().
		if (projectId.equals(baseProjectId)) {
			return id;
		} else {
			return toPath();
		}
	}
	
	protected void checkParameterNotEmpty(@NotNull String parameter, @NotNull String parameterName) {
		// Rejects blank values with IllegalArgumentException naming the parameter.
		if (StringUtils.isEmptyTrimmed(parameter)) {
			throw new IllegalArgumentException(parameterName + " must not be empty");
		}
	}
}
