/*
 * Holds one parsed workflow action: its id, name, roles, feature sets, condition and function
 * operations, and signature settings. It is built through ActionBuilder, and the constructor fills
 * any absent set with an empty one. verify checks every condition, every function and the
 * signature policy against the contributions manager for the action's prototype. An undefined or
 * not-recognized operation produces a localized message and an error log entry, and an undefined
 * one is also registered as a contribution backed by a NotRecognized class. The messages are read
 * afterwards through the getNotRecognized getters, so they are only filled once verify has run.
 */
package com.cydevia.alm.tracker.internal.workflow.config;

import com.cydevia.alm.tracker.internal.workflow.ContributionHolder;
import com.cydevia.alm.tracker.internal.workflow.NotRecognizedCondition;
import com.cydevia.alm.tracker.internal.workflow.NotRecognizedFunction;
import com.cydevia.alm.tracker.spi.workflow.signatures.NotRecognizedSignaturePolicy;
import com.cydevia.alm.tracker.workflow.IContributionsManager;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.IActionSignaturesConfiguration;
import com.cydevia.alm.tracker.workflow.config.IOperation;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Action implements IAction {

    /**
     * Each setter returns the builder so calls can be chained. build() hands the builder to the
     * private constructor, which applies the defaults. Only sets, signatures and logMessage get
     * defaults; prototype, id and name go through ObjectUtils.notNull.
     */
    public static class ActionBuilder {

        private String prototype;
        private String id;
        @Nullable
        private String name;
        @Nullable
        private IActionSignaturesConfiguration signatures;
        private Set<String> roles;
        private Set<IOperation> conditions;
        private Set<IOperation> functions;
        private Set<String> required;
        private Set<String> cleared;
        /**
         * Appended directly after the action id in verify's error log lines with no separator, so
         * any spacing must be part of the message itself.
         */
        @Nullable
        private String logMessage;

        @NotNull
        public ActionBuilder prototype(@NotNull String prototype) {
            this.prototype = prototype;
            return this;
        }

        @NotNull
        public ActionBuilder id(@NotNull String id) {
            this.id = id;
            return this;
        }

        @NotNull
        public ActionBuilder name(@Nullable String name) {
            this.name = name;
            return this;
        }

        @NotNull
        public ActionBuilder signatures(@NotNull IActionSignaturesConfiguration signatures) {
            this.signatures = signatures;
            return this;
        }

        @NotNull
        public ActionBuilder roles(@Nullable Set<String> roles) {
            this.roles = roles;
            return this;
        }

        @NotNull
        public ActionBuilder conditions(@Nullable Set<IOperation> conditions) {
            this.conditions = conditions;
            return this;
        }

        @NotNull
        public ActionBuilder functions(@Nullable Set<IOperation> functions) {
            this.functions = functions;
            return this;
        }

        @NotNull
        public ActionBuilder required(@Nullable Set<String> required) {
            this.required = required;
            return this;
        }

        @NotNull
        public ActionBuilder cleared(@Nullable Set<String> cleared) {
            this.cleared = cleared;
            return this;
        }

        @NotNull
        public ActionBuilder logMessage(@Nullable String logMessage) {
            this.logMessage = logMessage;
            return this;
        }

        @NotNull
        public Action build() {
            return new Action(this);
        }
    } // ActionBuilder


    @NotNull
    private static Logger logger = Logger.getLogger(Action.class);

    /**
     * Passed to every contributions lookup in verify, and set on each contribution that verify
     * adds.
     */
    @NotNull
    private final String prototype;
    @NotNull
    private final String id;
    @NotNull
    private final String name;
    @NotNull
    private final IActionSignaturesConfiguration signatures;
    @NotNull
    private Set<String> roles;
    @NotNull
    private final Set<IOperation> conditions;
    @NotNull
    private final Set<IOperation> functions;
    @NotNull
    private final Set<String> required;
    @NotNull
    private final Set<String> cleared;
    /**
     * Filled by verifyConditions. Nothing in this class clears it, so each verify call appends to
     * it.
     */
    @NotNull
    private final List<String> notRecognizedConditionsMessages;
    @NotNull
    private final List<String> notRecognizedFunctionsMessages;
    @Nullable
    private String notRecognizedSignaturePolicyMessage;

    @Nullable
    private final String logMessage;


    private Action(@NotNull ActionBuilder builder) {
        this.prototype = ObjectUtils.notNull(builder.prototype);
        this.id = ObjectUtils.notNull(builder.id);
        this.name = ObjectUtils.notNull(builder.name);
        // A missing signatures configuration becomes one with signatures disabled, no
        // auto-signature and no policy.
        this.signatures = builder.signatures != null ? ObjectUtils.notNull(builder.signatures) : new ActionSignatures(false, null, null);
        // Builder sets are kept by reference, not copied, so later changes to them show in the
        // action.
        this.roles = builder.roles != null ? builder.roles : new HashSet<String>();
        this.conditions = builder.conditions != null ? builder.conditions : new HashSet<IOperation>();
        this.functions = builder.functions != null ? builder.functions : new HashSet<IOperation>();
        this.required = builder.required != null ? builder.required : new HashSet<String>();
        this.cleared = builder.cleared != null ? builder.cleared : new HashSet<String>();
        // An empty default keeps the log lines free of the text "null".
        this.logMessage = builder.logMessage != null ? builder.logMessage : "";
        notRecognizedConditionsMessages = new ArrayList<String>();
        notRecognizedFunctionsMessages = new ArrayList<String>();
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public Set<String> getRoles() {
        return roles;
    }

    @NotNull
    public Set<IOperation> getConditions() {
        return conditions;
    }

    @NotNull
    public Set<IOperation> getFunctions() {
        return functions;
    }

    @NotNull
    public Set<String> getRequired() {
        return required;
    }

    @NotNull
    public Set<String> getCleared() {
        return cleared;
    }

    @NotNull
    @Override
    public IActionSignaturesConfiguration getSignaturesConfiguration() {
        return signatures;
    }

    /**
     * Conditions are checked first, then functions, then the signature policy. Each step may
     * register new contributions with contribs, which the later lookups then see.
     */
    public void verify(@NotNull IContributionsManager contribs) {
        verifyConditions(contribs);
        verifyFunctions(contribs);
        verifySignaturePolicy(contribs);
    }

    private void verifyConditions(@NotNull IContributionsManager contribs) {
        Map<String, ContributionHolder> contributionConditions = new HashMap<String, ContributionHolder>();
        for (IOperation operation : conditions) {
            final String operationName = operation.getName();
            // An operation can be defined yet flagged as not recognized, which only produces a
            // message and a log entry. Only an undefined one gets a new contribution. Example: an
            // undefined condition "x" yields a message, a log line and a NotRecognizedCondition
            // holder stored under "x".
            final boolean isDefined = contribs.isConditionDefined(prototype, operationName);
            final boolean isNotRecognized = contribs.isNotRecognizedCondition(prototype, operationName);
            if (!isDefined || isNotRecognized) {
                notRecognizedConditionsMessages.add(
                        Localization.getString("administration.workflow.message.notRecognizedCondition", new String[] { operationName, id }));
                logger.error("Unrecognized condition " + operationName + " in workflow action " + id + logMessage);
                if (!isDefined) {
                    ContributionHolder holder = new ContributionHolder();
                    holder.setName(operationName);
                    holder.setHidden(false);
                    holder.setClazz(NotRecognizedCondition.class);
                    holder.setPrototype(prototype);

                    // The map is keyed by name, so conditions sharing a name yield one
                    // contribution. All of them are added in a single addConditions call after the
                    // loop.
                    contributionConditions.put(operationName, holder);
                }
            }
        }
        if (!contributionConditions.isEmpty()) {
            contribs.addConditions(contributionConditions);
        }
    }

    private void verifyFunctions(@NotNull IContributionsManager contribs) {
        Map<String, ContributionHolder> contributionFunctions = new HashMap<String, ContributionHolder>();
        for (IOperation operation : functions) {
            final String operationName = operation.getName();
            final boolean isDefined = contribs.isFunctionDefined(prototype, operationName);
            final boolean isNotRecognized = contribs.isNotRecognizedFunction(prototype, operationName);
            // Same rule as for conditions: not defined or flagged both report, and only undefined
            // functions are registered, as NotRecognizedFunction.
            if (!isDefined || isNotRecognized) {
                notRecognizedFunctionsMessages.add(
                        Localization.getString("administration.workflow.message.notRecognizedFunction", new String[] { operationName, id }));
                logger.error("Unrecognized function " + operationName + " in workflow action " + id + logMessage);
                if (!isDefined) {
                    ContributionHolder holder = new ContributionHolder();
                    holder.setName(operationName);
                    holder.setHidden(false);
                    holder.setClazz(NotRecognizedFunction.class);
                    holder.setPrototype(prototype);

                    contributionFunctions.put(operationName, holder);
                }
            }
        }
        if (!contributionFunctions.isEmpty()) {
            contribs.addFunctions(contributionFunctions);
        }
    }

    private void verifySignaturePolicy(@NotNull IContributionsManager contribs) {
        IOperation policy = signatures.getSignaturePolicy();
        // A missing policy means nothing to check. The field holds at most one message, and a
        // later verify overwrites it.
        if (policy != null) {
            String operationName = policy.getName();
            final boolean isDefined = contribs.isSignaturePolicyDefined(prototype, operationName);
            final boolean isNotRecognized = contribs.isNotRecognizedSignaturePolicy(prototype, operationName);
            if (!isDefined || isNotRecognized) {
                notRecognizedSignaturePolicyMessage =
                        Localization.getString("administration.workflow.message.notRecognizedSignaturePolicy", new String[] { operationName, id });
                logger.error("Unrecognized signature policy " + operationName + " in workflow action " + id + logMessage);
                if (!isDefined) {
                    ContributionHolder holder = new ContributionHolder();
                    holder.setName(operationName);
                    // Unlike conditions and functions, the added policy gets a localized
                    // description and is registered at once through a single-entry map.
                    holder.setDescription(Localization.getString("core.workflow.unrecognizedSignaturePolicy.description"));
                    holder.setHidden(false);
                    holder.setClazz(NotRecognizedSignaturePolicy.class);
                    holder.setPrototype(prototype);

                    contribs.addSignaturePolicies(Collections.singletonMap(operationName, holder));
                }
            }
        }
    }

    @NotNull
    public List<String> getNotRecognizedConditionsMessages() {
        // This is the internal list itself, so callers see later additions.
        return notRecognizedConditionsMessages;
    }

    @NotNull
    public List<String> getNotRecognizedFunctionsMessages() {
        return notRecognizedFunctionsMessages;
    }

    @Nullable
    public String getNotRecognizedSignaturePolicyMessage() {
        return notRecognizedSignaturePolicyMessage;
    }

}
