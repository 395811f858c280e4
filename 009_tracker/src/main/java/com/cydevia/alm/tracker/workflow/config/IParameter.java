/*
 * A parameter entry whose name, id and description may each be null.
 */
package com.cydevia.alm.tracker.workflow.config;

import org.jetbrains.annotations.Nullable;

public interface IParameter {
	
	@Nullable 
	String getName();
	
	@Nullable 
	String getId();
	
	@Nullable 
	String getDescription();

}
