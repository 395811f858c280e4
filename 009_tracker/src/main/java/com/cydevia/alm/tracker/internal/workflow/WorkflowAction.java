/*
 * Immutable runtime form of one workflow action: its id, configuration, target status, and the
 * conditions, validators and functions built from it. The constructor does all the building
 * through ContributionsCreator. A configuration that names an unknown or uninstantiable
 * contribution therefore fails here with IllegalArgumentException.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.workflow.IContributionsManager;
import com.cydevia.alm.tracker.workflow.config.IAction;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WorkflowAction {

    private final int actionId;

    @NotNull
    private final IAction action;
    @NotNull
    private final String targetStatusId;
    @NotNull
    private final List<ActionCondition> conditions;
    @NotNull
    private final List<ActionValidator> validators;
    @NotNull
    private final List<ActionFunction> functions;

    /**
     * Builds the lists in the order conditions, validators, functions and wraps each one
     * read-only. The getters hand out these wrappers directly, so callers cannot change them.
     */
    public WorkflowAction(
            @NotNull String prototype, int actionId, @NotNull IAction action,
            @NotNull String targetStatusId, @NotNull IContributionsManager cm) {
        this.actionId = actionId;
        this.action = action;
        this.targetStatusId = targetStatusId;
        final ContributionsCreator factory = new ContributionsCreator(prototype, action, cm);
        this.conditions = Collections.unmodifiableList(factory.createConditions());
        this.validators = Collections.unmodifiableList(factory.createValidators());
        this.functions = Collections.unmodifiableList(factory.createFunctions());
    }

    public int getActionId() {
        return this.actionId;
    }

    @NotNull
    public IAction getAction() {
        return this.action;
    }

    @NotNull
    public String getTargetStatusId() {
        return this.targetStatusId;
    }

    @NotNull
    public List<ActionCondition> getConditions() {
        return this.conditions;
    }

    @NotNull
    public List<ActionValidator> getValidators() {
        return this.validators;
    }

    @NotNull
    public List<ActionFunction> getFunctions() {
        return this.functions;
    }
}
