/*
 * Mutable holder of a variant's problems and of its auto-selected and implicitly selected feature
 * IDs, built either with empty lists or around collections the caller supplies. The add methods
 * append to the held collections directly, so a caller that passed in its own collections sees
 * every addition, and those collections must support add. Problems are exposed only as a read-only
 * view, while both feature getters return the live collections, which callers can modify.
 */
package com.cydevia.alm.tracker.spi.variantmanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class DefaultVariantDescriptionModel implements IVariantDescriptionModel {
    @NotNull
    protected final Collection<IVariantProblem> problems;
    @NotNull
    protected Collection<String> autoSelectedFeatures;
    @NotNull
    protected Collection<String> implicitlySelectedFeatures;

    public DefaultVariantDescriptionModel() {
        this(new ArrayList<IVariantProblem>(), new ArrayList<String>(), new ArrayList<String>());
    }

    public DefaultVariantDescriptionModel(@NotNull Collection<IVariantProblem> problems) {
        this(problems, new ArrayList<String>(), new ArrayList<String>());
    }

    public DefaultVariantDescriptionModel(@NotNull Collection<IVariantProblem> problems, @NotNull Collection<String> autoSelectedFeatures,
                                          @NotNull Collection<String> implicitlySelectedFeatures) {
        this.problems = problems;
        this.autoSelectedFeatures = autoSelectedFeatures;
        this.implicitlySelectedFeatures = implicitlySelectedFeatures;
    }

    @NotNull
    @Override
    public Collection<IVariantProblem> getProblems() {
        // The view cannot be modified, but it still reflects problems added later through
        // addProblem.
        return Collections.unmodifiableCollection(problems);
    }

    public void addProblem(@NotNull String message, @NotNull IVariantProblem.Severity severity, @NotNull Collection<String> affectedItems) {
        // Wraps the three arguments in a DefaultVariantProblem; with the default ArrayList,
        // duplicate problems are kept.
        problems.add(new DefaultVariantProblem(message, severity, affectedItems));
    }

    @NotNull
    @Override
    public Collection<String> getAutoSelectedFeatures() {
        return autoSelectedFeatures;
    }

    @NotNull
    @Override
    public Collection<String> getImplicitlySelectedFeatures() {
        return implicitlySelectedFeatures;
    }

    public void addAutoSelectedFeature(@NotNull String feature) {
        autoSelectedFeatures.add(feature);
    }

    public void addImplicitSelectedFeature(@NotNull String feature) {
        implicitlySelectedFeatures.add(feature);
    }

}
