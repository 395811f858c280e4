/*
 * Exposes a target project id and a space path as getter and setter pairs, and every value may be
 * null.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a target project and space.
 */
public interface ITargetProjectAndSpace {

	@Nullable
	String getTargetProjectId();

	void setTargetProjectId(@Nullable String projectId);

	@Nullable
	String getTargetSpacePath();

	void setTargetSpacePath(@Nullable String spacePath);

}
