/*
 * A named contribution with a label, an optional prototype and description, and a never-null
 * parameter array.
 */
package com.cydevia.alm.tracker.workflow.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IContribution {

	@Nullable
	String getPrototype();
	
	@NotNull 
	String getName();

	@NotNull 
	String getLabel();

	@Nullable 
	String getDescription();

	@NotNull 
	IParameter[] getParameters();
	
}
