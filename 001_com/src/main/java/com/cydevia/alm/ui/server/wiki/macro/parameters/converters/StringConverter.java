/*
 * Passes a raw parameter through unchanged, and substitutes the default only when the value is
 * absent.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringConverter extends AbstractConverter<String> {
    public StringConverter(
            @NotNull MacroContext context,
            @Nullable String defaultValue) {
        super(context, defaultValue);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<String> convert(@NotNull PlainMacroParameter value) {
        String plainValue = value.getValue();
        // An empty string counts as present and is returned as is, not replaced by the default.
        // The explicit type witness pins the Result type for the first branch.
        return plainValue != null ? Result.<String>value(plainValue) : Result.value(defaultValue);
    }
}
