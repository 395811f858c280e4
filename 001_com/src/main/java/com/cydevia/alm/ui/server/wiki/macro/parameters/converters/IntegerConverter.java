/*
 * Parses a raw parameter as an int. It returns the default when the value is absent, and otherwise
 * a localized validation error naming the bad text.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegerConverter extends AbstractConverter<Integer> {
    public IntegerConverter(
            @NotNull MacroContext context,
            @Nullable Integer defaultValue) {
        super(context, defaultValue);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<Integer> convert(@NotNull PlainMacroParameter value) {
        String plainValue = value.getValue();
        if (plainValue == null) {
            return Result.value(defaultValue);
        }

        int i;
        try {
            // Parsing is strict: " 5", "5.0" and "3000000000" (beyond int range) all throw
            // NumberFormatException and become the error, while "-12" and "+7" parse.
            i = new Integer(plainValue);
        } catch (NumberFormatException e) {
            return Result.error(localization().getString("macro.validation.integerValidator", new String[]{plainValue}));
        }
        return Result.value(i);
    }
}
