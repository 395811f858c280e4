/*
 * Rejects negative integer values of a macro parameter with a localized message, while null and
 * zero pass.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.validators;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroValidationResults;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NonnegativeIntegerValidator extends AbstractValidator<Integer> {

    public NonnegativeIntegerValidator(@NotNull final MacroContext context, @NotNull final PlainMacroParameter parameter) {
        super(context, parameter);
    }

    @NotNull
    @Override
    public MacroValidationResults validate(@Nullable final Integer parameterValue) {
        // The message takes the raw parameter name and value as arguments, not the base-class
        // display helpers with their empty-name and null-value fallbacks. Example: -1 fails, while
        // 0 and null return OK.
        return parameterValue != null && parameterValue < 0 ? error(localization().getString("macro.validation.nonnegativeIntegerValidator", new String[] {parameter.getName(), parameter.getValue()})):MacroValidationResults.OK;
    }

}
