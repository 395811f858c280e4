/*
 * Reports a localized required-value error naming the parameter when its value is not specified,
 * and OK otherwise. The decision is left to the overridable isSpecified hook, which here only
 * tests for null.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.validators;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationResults;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequiredParameterValidator<V> extends AbstractValidator<V> {
    public RequiredParameterValidator(@NotNull final MacroContext context, @NotNull final PlainMacroParameter parameter) {
        super(context, parameter);
    }

    @NotNull
    @Override
    public MacroValidationResults validate(@Nullable final V parameterValue) {
        if (isSpecified(parameterValue)) {
            return MacroValidationResults.OK;
        }

        final String message = localization().getString("macro.validation.requiredValueValidator",
                                                          new String[]{getParameterDisplayName()});
        return error(message);
    }

    /**
     * Subclasses override this to treat other values, such as empty maps, as missing; validate
     * builds the same message either way.
     */
    protected boolean isSpecified(@Nullable final V parameterValue) {
        if (parameterValue == null) {
            return false;
        }

        return true;
    }
}
