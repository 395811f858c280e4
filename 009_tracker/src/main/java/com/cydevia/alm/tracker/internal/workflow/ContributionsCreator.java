/*
 * Builds the runtime parts of one configured workflow action for a given prototype: its
 * conditions, validators and functions. Configured operations are looked up by name through the
 * contributions manager and paired with Arguments made from their parameters. Extra built-in
 * entries are then appended: a role condition when roles are set, a signature-policy condition
 * when a policy is configured, a field-not-clean validator for each required field, and a
 * clear-field function for each cleared field. Reflective lookup failures are turned into
 * IllegalArgumentException, which signals a configuration that was not verified beforehand.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.spi.workflow.conditions.RoleCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.SignaturePolicyCondition;
import com.cydevia.alm.tracker.spi.workflow.functions.ClearFieldFunction;
import com.cydevia.alm.tracker.spi.workflow.validators.FieldNotCleanValidator;
import com.cydevia.alm.tracker.workflow.ICondition;
import com.cydevia.alm.tracker.workflow.IContributionsManager;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.alm.tracker.workflow.ISignaturePolicy;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.IOperation;
import com.cydevia.core.util.collection.CollectionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContributionsCreator<T extends IWorkflowObject> {
    /**
     * These names label the implicit conditions and go into their "class.name" argument; they are
     * not looked up in the contributions manager.
     */
    @NotNull
    private static final String ROLE_CONDITION_NAME = "RoleCondition";
    @NotNull
    private static final String SIGNATURE_POLICY_CONDITION_NAME = "SignaturePolicyCondition";

    @NotNull
    private final String prototype;
    @NotNull
    private final IAction action;
    @NotNull
    private final IContributionsManager contributionsManager;

    @SuppressWarnings("unchecked")
    ContributionsCreator(@NotNull String prototype, @NotNull IAction action, @NotNull IContributionsManager contributionsManager) {
        this.prototype = prototype;
        this.action = action;
        this.contributionsManager = contributionsManager;
    }

    @NotNull
    List<ActionCondition> createConditions() {
        try {
            List<ActionCondition> result = new ArrayList<ActionCondition>();

            for (IOperation rawCondition : action.getConditions()) {
                String name = rawCondition.getName();

                // Each call creates a new instance, so every ActionCondition holds its own object.
                ICondition condition = (ICondition<T>) contributionsManager.createObject(prototype, name);
                result.add(new ActionCondition(name, condition, createArguments(rawCondition)));
            }

            Set<String> roles = action.getRoles();
            if (!roles.isEmpty()) {
                result.add(createRoleCondition(roles));
            }
            ISignaturePolicy<IWorkflowObject> signaturePolicy = createSignaturePolicy();
            if (signaturePolicy != null) {
                result.add(createSignaturePolicyCondition(signaturePolicy));
            }

            return result;
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Inconsistent configuration, call WorkflowConfig.verify()", ex);
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException("Inconsistent configuration, call WorkflowConfig.verify()", ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("Inconsistent configuration, call WorkflowConfig.verify()", ex);
        }
    }

    @NotNull
    private static ActionCondition createRoleCondition(@NotNull Set<String> roles) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("roles", CollectionsUtil.toString(roles));

        return new ActionCondition(ROLE_CONDITION_NAME, new RoleCondition(), createArguments(params, ROLE_CONDITION_NAME));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    ISignaturePolicy<IWorkflowObject> createSignaturePolicy() {
        try {
            IOperation rawSignaturePolicy = action.getSignaturesConfiguration().getSignaturePolicy();
            if (rawSignaturePolicy == null) {
                return null;
            }
            return (ISignaturePolicy<IWorkflowObject>) contributionsManager.createObject(prototype,
                    rawSignaturePolicy.getName());
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Inconsistent configuration, call WorkflowConfig.verify()", ex);
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException("Inconsistent configuration, call WorkflowConfig.verify()", ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("Inconsistent configuration, call WorkflowConfig.verify()", ex);
        }
    }

    @NotNull
    private ActionCondition createSignaturePolicyCondition(@NotNull ISignaturePolicy<IWorkflowObject> signaturePolicy) {

        ICondition<IWorkflowObject> condition = new SignaturePolicyCondition(signaturePolicy);

        return new ActionCondition(SIGNATURE_POLICY_CONDITION_NAME, condition, new Arguments(
                new HashMap<String, String>()));
    }

    @NotNull
    List<ActionValidator> createValidators() {

        List<ActionValidator> result = new ArrayList<ActionValidator>();

        Set<String> requiredFields = action.getRequired();

        for (String requiredField : requiredFields) {
            result.add(createRequiredFieldValidator(requiredField));
        }

        return result;
    }

    @NotNull
    private static ActionValidator createRequiredFieldValidator(@NotNull String requiredField) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("field.name", requiredField);

        return new ActionValidator(new FieldNotCleanValidator(), createArguments(params, "FieldNotClean"));
    }

    @NotNull
    List<ActionFunction> createFunctions() {
        try {
            List<ActionFunction> result = new ArrayList<ActionFunction>();

            for (IOperation rawFunction : action.getFunctions()) {
                IFunction function = (IFunction) this.contributionsManager.createObject(prototype,
                        rawFunction.getName());
                result.add(new ActionFunction(function, createArguments(rawFunction)));
            }

            for (String field : action.getCleared()) {
                result.add(createClearFieldFunction(field));
            }

            return result;
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Inconsistent configuration, call WorkflowConfig.verify()", ex);
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException("Inconsistent configuration, call WorkflowConfig.verify()", ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("Inconsistent configuration, call WorkflowConfig.verify()", ex);
        }
    }

    @NotNull
    ActionFunction createClearFieldFunction(@NotNull String field) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("field.name", field);

        return new ActionFunction(new ClearFieldFunction(), createArguments(params, "ClearField"));
    }

    @NotNull
    private static Arguments createArguments(@NotNull IOperation op) {
        return createArguments(op.getParams(), op.getName());
    }

    @NotNull
    private static Arguments createArguments(@NotNull Map<String, String> rawArguments, @NotNull String name) {
        Map<String, String> arguments = new HashMap<String, String>();

        arguments.putAll(rawArguments);
        arguments.put("class.name", name);

        return new Arguments(arguments, name);
    }
}
