/*
 * Maps a raw parameter onto one of a given set of enum options by id lookup in the supplied map.
 * The default option is used only when the value is absent.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.platform.persistence.IEnumOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumConverter extends AbstractConverter<IEnumOption> {
    @NotNull
    private final Map<String, IEnumOption> possibleValues;

    public EnumConverter(
            @NotNull MacroContext context,
            @NotNull Map<String, IEnumOption> possibleValues,
            @Nullable String defaultValueId) {

        // The default id is looked up in the same map, so an id that is not among the options
        // leaves the default null.
        super(context, defaultValueId != null ? possibleValues.get(defaultValueId) : null);
        this.possibleValues = possibleValues;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<IEnumOption> convert(@NotNull PlainMacroParameter value) {
        String idVal = value.getValue();
        if (idVal != null) {
            IEnumOption enumOptionValue = possibleValues.get(idVal);
            if (enumOptionValue != null) {
                return Result.value(enumOptionValue);
            }
            // An id that is not present as a key is reported together with the valid ids, sorted
            // so the message is stable: against keys {b, a} the list reads [a, b].
            return Result.error(localization().getString("macro.validation.setValidator", new String[]{idVal, getSortedValues().toString()}));
        }

        return Result.value(defaultValue);
    }

    @NotNull
    private List<String> getSortedValues() {
        List<String> result = new ArrayList<String>();
        result.addAll(possibleValues.keySet());
        Collections.sort(result);
        return result;
    }
}
