/*
 * Turns a raw macro parameter into a Boolean, and uses the configured default only when the value
 * is absent.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BooleanConverter extends AbstractConverter<Boolean> {
    public BooleanConverter(
            @NotNull MacroContext context,
            @Nullable Boolean defaultValue) {
        super(context, defaultValue);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<Boolean> convert(@NotNull PlainMacroParameter value) {
        String plainValue = value.getValue();
        Boolean value2 = defaultValue;

        // Any present value decides the result. "yes" or "true" in any case give true, and
        // everything else, such as "1", "on" or an empty string, gives false rather than the
        // default.
        if (plainValue != null) {
            // "yes" (any case) is accepted as true as well
            value2 = "yes".equalsIgnoreCase(plainValue) || Boolean.parseBoolean(plainValue);
        }

        return Result.value(value2);
    }
}
