/*
 * Read-only view of a workflow action: its id, name, roles, condition and function operations,
 * messages for entries that were not recognized, two string sets and signature settings, checked
 * by verify against a contributions manager.
 */
package com.cydevia.alm.tracker.workflow.config;

import com.cydevia.alm.tracker.workflow.IContributionsManager;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAction {

	@NotNull 
    String getId();
    
	@NotNull
    String getName();
	
	@NotNull
	Set<String> getRoles();

	@NotNull
    Set<IOperation> getConditions();
	
	@NotNull
	Set<IOperation> getFunctions();

	@NotNull
	List<String> getNotRecognizedConditionsMessages();

	@NotNull
	List<String> getNotRecognizedFunctionsMessages();
	
	/**
	 * Unlike the two message lists above, this may be null.
	 */
	@Nullable 
	String getNotRecognizedSignaturePolicyMessage();
	
	@NotNull
	Set<String> getRequired();
	
	@NotNull
	Set<String> getCleared();

	@NotNull
	IActionSignaturesConfiguration getSignaturesConfiguration();

	void verify(@NotNull IContributionsManager contributionsManager) throws VerificationException;
	
}
