/*
 * A named operation with string parameters, used for action conditions, functions and signature
 * policies.
 */
package com.cydevia.alm.tracker.workflow.config;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IOperation {
	
	@NotNull 
    String getName();
	
	@NotNull
    Map<String, String> getParams();
	 
}
