/*
 * A single variant problem: a message, an INFO, WARNING or ERROR severity, and the IDs of the
 * features it affects.
 */
package com.cydevia.alm.tracker.spi.variantmanagement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IVariantProblem {

    public static enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    @NotNull
    Collection<String> getAffectedFeatureIds();

    @NotNull
    String getProblemMessage();

    @NotNull
    Severity getSeverity();

}
