/*
 * Maps each problem severity to the CSS styles and the localized tooltip text used to show it.
 * fromSeverity() turns a severity into its type. The style and decoratorStyle fields are read by
 * the problem list and the category views to decorate counts, links and rows.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems;

import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.utils.SharedLocalization;

import org.jetbrains.annotations.NotNull;

public enum ProblemType {
    /**
     * Each constant pairs a style suffix with the severity it shows, and builds its tooltip from
     * its own localization key with the problem message as argument.
     */
    ERROR("error", VariantProblem.Severity.ERROR) {
        @Override
        @NotNull
        public String getProblemTooltip(@NotNull SharedLocalization localization, @NotNull String problemMessage) {
            return localization.getString("variants.problemTooltip.error", problemMessage);
        }
    },

    WARNING("warning", VariantProblem.Severity.WARNING) {
        @Override
        @NotNull
        public String getProblemTooltip(@NotNull SharedLocalization localization, @NotNull String problemMessage) {
            return localization.getString("variants.problemTooltip.warning", problemMessage);
        }
    },

    INFO("info", VariantProblem.Severity.INFO) {
        @Override
        @NotNull
        public String getProblemTooltip(@NotNull SharedLocalization localization, @NotNull String problemMessage) {
            return localization.getString("variants.problemTooltip.info", problemMessage);
        }
    };

    @NotNull
    final String style;

    @NotNull
    final VariantProblem.Severity severity;

    private ProblemType(@NotNull String suffix, @NotNull VariantProblem.Severity severity) {
        // For example, WARNING gives style "cydevia-variants-warning" and decoratorStyle
        // "cydevia-variants-problemDecoration warning", the base style plus a modifier.
        style = "cydevia-variants-" + suffix;
        this.severity = severity;
        decoratorStyle = "cydevia-variants-problemDecoration " + suffix;
    }

    /**
     * Switching on a null severity throws NullPointerException. The default branch throws only for
     * a severity added later that has no matching case here.
     */
    public static ProblemType fromSeverity(VariantProblem.Severity severity) {
        switch (severity) {
        case INFO:
            return INFO;
        case WARNING:
            return WARNING;
        case ERROR:
            return ERROR;
        default:
            throw new IllegalArgumentException("Invalid severity " + severity);
        }
    }

    @NotNull
    public abstract String getProblemTooltip(@NotNull SharedLocalization localization, @NotNull String problemMessage);

    @NotNull
    public final String decoratorStyle;
}
