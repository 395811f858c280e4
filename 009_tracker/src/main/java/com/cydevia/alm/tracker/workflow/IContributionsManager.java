/*
 * Registry of named workflow contributions, meaning conditions, functions, validators and
 * signature policies, which are looked up per project by name. Callers can check whether a name is
 * defined or not recognized, and fetch name-to-contribution maps. They can also register more
 * contributions through ContributionHolder maps and instantiate a class by name for a project. The
 * overloads without a project id are deprecated.
 */
package com.cydevia.alm.tracker.workflow;

import com.cydevia.alm.tracker.internal.workflow.ContributionHolder;
import com.cydevia.alm.tracker.workflow.config.IContribution;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IContributionsManager {
    boolean isConditionDefined(@NotNull String projectId, @NotNull String name);

    boolean isFunctionDefined(@NotNull String projectId, @NotNull String name);

    boolean isValidatorDefined(@NotNull String projectId, @NotNull String name);

    boolean isSignaturePolicyDefined(@NotNull String projectId, @NotNull String name);

    @NotNull
    Map<String, IContribution> getConditions(@NotNull String projectId);

    @NotNull
    Map<String, IContribution> getFunctions(@NotNull String projectId);

    @NotNull
    Map<String, IContribution> getValidators(@NotNull String projectId);

    @NotNull
    Map<String, IContribution> getSignaturePolicies(@NotNull String projectId);

    boolean isNotRecognizedCondition(@NotNull String projectId, @NotNull String name);

    boolean isNotRecognizedFunction(@NotNull String projectId, @NotNull String name);

    boolean isNotRecognizedSignaturePolicy(@NotNull String projectId, @NotNull String name);

    /**
     * Reflective creation by class name; callers must handle the declared class-loading and
     * instantiation exceptions.
     */
    @NotNull
    Object createObject(@NotNull String className, @Nullable String projectId) throws ClassNotFoundException, InstantiationException, IllegalAccessException;

    /**
     * Only conditions, functions and signature policies can be added; validators have no add
     * method.
     */
    void addConditions(@NotNull Map<String, ContributionHolder> condition);

    void addFunctions(@NotNull Map<String, ContributionHolder> function);

    void addSignaturePolicies(@NotNull Map<String, ContributionHolder> signaturePolicy);

    @Deprecated
    boolean isConditionDefined(@NotNull final String name);

    @Deprecated
    boolean isFunctionDefined(@NotNull final String name);

    @Deprecated
    boolean isValidatorDefined(@NotNull final String name);

    @Deprecated
    boolean isNotRecognizedCondition(@NotNull String name);

    @Deprecated
    boolean isNotRecognizedFunction(@NotNull String name);

    /**
     * Unlike the other getters, this returns a raw Map, so callers must cast its values.
     */
    @Deprecated
    @NotNull
    Map getConditions();

    @Deprecated
    @NotNull
    Map<String, IContribution> getFunctions();

    @Deprecated
    @NotNull
    Map<String, IContribution> getValidators();
}
