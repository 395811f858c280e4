package com.cydevia.alm.tracker.workflow.config;

import com.cydevia.alm.tracker.workflow.IContributionsManager;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

/**
 * Whole workflow configuration: transitions, actions, and the initial status and action, with
 * verification and XML serialization.
 */
public interface IWorkflowConfig {
	
	@NotNull
	String getPrototype();
	
	
	/**
	 * First workflow status (step) is marked as initial. 
	 * If no step marked as initial first step is used.
	 * 
	 * Here are equivalents when searching initial status: 
	 * <pre>
	 * 			&lt;step id="1" name="New"&gt;
     * 				&lt;actions&gt;
     * 					&lt;action id="2" name="Delete"  finish="true" executer="*" /&gt;
     * 				&lt;/actions&gt;
     * 			&lt;/step&gt;
     * 
     * 			&lt;step id="1" name="New" status="initial" /&gt;
     * </pre>
	 */
	@NotNull
	String getInitialStatus();

	/**
	 * Overrides the status that would otherwise come from the steps.
	 */
	void setInitialStatus(@NotNull String status);

	/**
	 * Here are equivalents when searching first action id:
	 * <pre>
	 * 	&lt;initial-actions&gt;
     * 		&lt;action id="4" name="Create"&gt;
     * 			&lt;results&gt;
     * 				&lt;unconditional-result old-status="Finished" status="Draft" step="1"/&gt;
     * 			&lt;/results&gt;
     * 		&lt;/action&gt;
     * 	&lt;/initial-actions&gt;
     *  
	 *  shall define rule:
	 *  
	 * 		&lt;initial ref="generate-theseus-init"&gt;
	 * 			&lt;parameter name="transition.status" value="Draft"/&gt;
	 * 		&lt;/initial&gt;
	 * </pre>
	 * 
	 * It means rule id has to be mapped to rule parameter. And that parameter can be used to identify action or transition.
	 * 
	 * Other way is to read &lt;initial-state /&gt; parameter which identifies status. 
	 * Getting action or transition for status properly solves the problem. 
	 * 
	 */
	@Nullable
	String getInitialActionId();
	
	/**
	 * Null clears the initial action.
	 */
	void setInitialActionId(@Nullable String actionId);

	@NotNull
	Set<ITransition> getTransitions();
	
	/**
	 * Returns null when no action has this id.
	 */
	@Nullable
	IAction getAction(@NotNull String id);

	/**
	 * fromState may be null. Returns null when no transition matches the pair.
	 */
	@Nullable
	IAction getTransitionAction(@Nullable String fromState, @NotNull String toState);

	@NotNull
	Collection<IAction> getActions();

	/**
	 * Keyed by action id.
	 */
	@NotNull	
	Map<String, IAction> getActionsMap();	
	
	/**
	 * Throws VerificationException when the configuration refers to operations the contributions
	 * manager cannot resolve.
	 */
	void verify(@NotNull IContributionsManager contributionManger) throws VerificationException;
	
	/**
	 * Verifies the configuration while building the document and throws instead of returning an
	 * incomplete one.
	 */
	@NotNull
	Document serializeToXML(@NotNull IContributionsManager contributionManger) throws VerificationException;
	
	/**
	 * Builds a transition object; whether it is added to getTransitions depends on the
	 * implementation.
	 */
	@NotNull
	ITransition createTransition(@NotNull String id, @NotNull String fromState, @NotNull String toState);
	
	@NotNull
	IAction createAction(@NotNull String id, @NotNull String name);
	
	@NotNull
	IOperation createOperation(@NotNull String name, @NotNull Map<String, String> params);
	
}
