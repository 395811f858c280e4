package com.cydevia.alm.tracker.spi.variantmanagement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A variant problem holding its message, severity and the IDs of the affected features as given.
 */
public class DefaultVariantProblem implements IVariantProblem {
    @NotNull
    private final String message;
    @NotNull
    private final Severity severity;
    @NotNull
    private final Collection<String> affectedFeatureIds;

    public DefaultVariantProblem(@NotNull String message, @NotNull Severity severity, @NotNull Collection<String> affectedFeatureIds) {
        this.message = message;
        this.severity = severity;
        this.affectedFeatureIds = affectedFeatureIds;
    }

    @NotNull
    @Override
    public Collection<String> getAffectedFeatureIds() {
        return affectedFeatureIds;
    }

    @NotNull
    @Override
    public String getProblemMessage() {
        return message;
    }

    @NotNull
    @Override
    public Severity getSeverity() {
        return severity;
    }

}
