/*
 * One problem found in a variant: a message, a severity level and the ids of the features it
 * affects. Like VariantDescriptionModel, it is both GWT and Java serializable.
 */
package com.cydevia.alm.shared.api.model.variant.internal;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class VariantProblem implements IsSerializable, Serializable {

    /**
     * Three severity levels, declared from least to most severe, so ordinal comparison follows
     * that order.
     */
    public enum Severity {
        INFO, WARNING, ERROR
    }

    private static final long serialVersionUID = 1L;

    private String message;
    private Severity severity;
    private ReadOnlyStrictCollection<String> affectedFeatureIds;

    /**
     * Gives GWT RPC serialization its required no-argument constructor; all fields stay null.
     */
    private VariantProblem() {
    }

    public VariantProblem(@NotNull String message, @NotNull Severity severity,
            ReadOnlyStrictCollection<String> affectedFeatureIds) {
        this.message = message;
        this.severity = severity;
        this.affectedFeatureIds = affectedFeatureIds;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    @NotNull
    public Severity getSeverity() {
        return severity;
    }

    @NotNull
    public ReadOnlyStrictCollection<String> getAffectedFeatureIds() {
        return affectedFeatureIds;
    }

}
