/*
 * Read view of a variant check result: the problems found plus the feature IDs selected
 * automatically or implicitly.
 */
package com.cydevia.alm.tracker.spi.variantmanagement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IVariantDescriptionModel {

    @NotNull
    Collection<IVariantProblem> getProblems();

    @NotNull
    Collection<String> getAutoSelectedFeatures();

    @NotNull
    Collection<String> getImplicitlySelectedFeatures();

}
