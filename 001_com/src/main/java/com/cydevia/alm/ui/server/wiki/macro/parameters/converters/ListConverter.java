/*
 * Splits a comma-separated raw parameter into a list of trimmed strings, and returns the default
 * when the value is absent or empty.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListConverter extends AbstractConverter<List<String>> {
    public ListConverter(
            @NotNull MacroContext context,
            @Nullable List<String> defaultValue) {
        super(context, defaultValue);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<List<String>> convert(@NotNull PlainMacroParameter value) {
        String plainValue = value.getValue();
        if (plainValue == null || plainValue.isEmpty()) {
            return Result.value(defaultValue);
        }

        List<String> values = new ArrayList<String>();
        // Inner empty items are kept, so "a, ,b" gives [a, , b] with an empty middle entry.
        // Trailing empties are dropped by split, so "a," gives [a], and a value of only spaces
        // gives one empty string.
        for (String val : plainValue.split(",")) {
            values.add(val.trim());
        }
        return Result.value(values);
    }
}
