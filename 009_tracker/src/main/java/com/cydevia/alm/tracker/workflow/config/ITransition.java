package com.cydevia.alm.tracker.workflow.config;

import org.jetbrains.annotations.NotNull;

/**
 * Initial state is defined by action with id:
 * <pre>
 *  	&lt;initial-action id="0"/&gt;
 * </pre>
 * 
 * Default transition from and to states are defined by global action:
 * <pre>
 * 		&lt;global-actions&gt;
 * 			&lt;action id="4" name="Default transition"/&gt;
 * 		&lt;/global-actions&gt;
 * 		&lt;common-actions&gt;
 * </pre> 
 */
public interface ITransition {
	
	/**
	 * Returns the state name, never null.
	 */
	@NotNull
	String getFromState();
	
	@NotNull
	String getToState();
	
	/**
	 * Refers to an action by id; getAction on IWorkflowConfig resolves it.
	 */
	@NotNull
    String getActionId();
		
}
