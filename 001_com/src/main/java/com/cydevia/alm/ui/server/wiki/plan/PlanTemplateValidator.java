/*
 * Checks that a plan chosen for a macro parameter is a template, returning a localized message
 * naming the parameter when it is not. Unlike the macro validators it returns a plain string,
 * where null means the plan passed.
 */
package com.cydevia.alm.ui.server.wiki.plan;

import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.tracker.model.IPlan;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanTemplateValidator {

    @NotNull
    private final String parameterName;
    @NotNull
    private final SharedLocalization localization;

    public PlanTemplateValidator(@NotNull final String parameterName, @NotNull final SharedLocalization localization) {
        this.parameterName = parameterName;
        this.localization = localization;
    }

    @Nullable
    public String validate(@NotNull final IPlan plan) {
        return !plan.isTemplate()
                ? localization.getString("macro.validation.planTemplateValidator", new String[]{parameterName})
                : null;
    }

}
