/*
 * Rejects integer values of a macro parameter that are zero or negative; a null value passes, so
 * requiring the parameter is a separate check.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.validators;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationResults;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PositiveIntegerValidator extends AbstractValidator<Integer> {

    public PositiveIntegerValidator(@NotNull final MacroContext context, @NotNull final PlainMacroParameter parameter) {
        super(context, parameter);
    }

    @NotNull
    @Override
    public MacroValidationResults validate(@Nullable final Integer parameterValue) {
        // Example: 0 and -5 give an error naming the parameter and its display value, while 1
        // gives OK; the display helpers supply the default label for an unnamed parameter.
        return parameterValue != null && parameterValue <= 0 ? error(localization().getString("macro.validation.positiveIntegerValidator", new String[]{getParameterDisplayName(), getParameterDisplayValue()})):MacroValidationResults.OK;
    }

}
