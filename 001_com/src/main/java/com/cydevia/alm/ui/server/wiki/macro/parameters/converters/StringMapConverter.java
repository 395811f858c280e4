/*
 * Parses a parameter of the form "v1, v2 as key; v3 as other" into an insertion-ordered map from
 * each key to a list of values. Items are split on semicolons, each item on its last " as ", and
 * each value part on commas. A malformed item, a repeated key or an item without values stops
 * parsing with a localized error naming the parameter, so partly valid input never yields a
 * partial map.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.core.util.ObjectUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringMapConverter extends AbstractConverter<Map<String, List<String>>> {

    private static final String separator = " as ";

    public StringMapConverter(
            @NotNull MacroContext context,
            @Nullable Map<String, List<String>> defaultValue) {
        // A null default is replaced by an empty map, so blank input still converts to a non-null
        // map.
        super(context, defaultValue != null ? defaultValue : new LinkedHashMap<String, List<String>>());
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result convert(@NotNull PlainMacroParameter value) {
        String plainValue = value.getValue();
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();

        if (StringUtils.isEmptyTrimmed(plainValue)) {
            return Result.<Map<String, List<String>>>value(defaultValue);
        }

        plainValue = ObjectUtils.notNull(plainValue);

        for (String currentItem : plainValue.split(";")) {

            String keyString = null;
            String valuesString = null;

            // Using the last occurrence lets values contain the separator: "a as b as k" gives key
            // "k" with value part "a as b". Keys are not trimmed, so "x as k" and "y as  k" give
            // distinct keys.
            int index = currentItem.lastIndexOf(separator);
            if (index >= 0) {
                valuesString = currentItem.substring(0, index);
                keyString = currentItem.substring(index + separator.length());
            }

            if (StringUtils.isEmptyTrimmed(keyString) || StringUtils.isEmptyTrimmed(valuesString)) {
                return Result.error(localization().getString("macro.validation.mapValidator.invalidSyntax", new String[]{value.getName()}));
            }

            List<String> values = result.get(keyString);
            if (values != null) {
                return Result.error(localization().getString("macro.validation.mapValidator.duplicatedKeys", new String[]{value.getName(), keyString}));
            }

            values = new ArrayList<String>();
            // Blank values are dropped, so "a, ,b as k" gives [a, b] for k.
            for (String singleValue : valuesString.split(",")) {
                String trimedSingleValue = StringUtils.trim(singleValue);
                if (trimedSingleValue.length() > 0) {
                    values.add(trimedSingleValue);
                }
            }

            if (values.isEmpty()) {
                return Result.error(localization().getString("macro.validation.mapValidator.emptyValues", new String[]{value.getName(), keyString}));
            }

            result.put(keyString, values);
        }

        // Reached only when splitting on ';' yields no items, as with ";;", which passes the blank
        // check but splits into nothing.
        if (result.isEmpty()) {
            return Result.error(localization().getString("macro.validation.mapValidator.emptyParameter", new String[]{value.getName()}));
        }
        return Result.<Map<String, List<String>>>value(result);
    }
}
