package com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * JavaScript object literal; attributes keep the order in which they are put.
 */
public class JavaScriptObject implements JavaScriptAttributeValue {
    /**
     * LinkedHashMap keeps insertion order; putting an existing name again keeps its first
     * position.
     */
    private final @NotNull LinkedHashMap<String, JavaScriptAttributeValue> content = new LinkedHashMap<>();

    /**
     * Sets the attribute, replacing an earlier value of the same name.
     */
    public @NotNull JavaScriptObject put(@NotNull String name, @NotNull JavaScriptAttributeValue value) {
        content.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Each attribute goes on its own line, separated by ",\n", and names are always quoted. An
        // empty object gives "{", a blank line and "}".
        result.append('{').append("\n");
        boolean isFirst = true;
        for (Map.Entry<String, JavaScriptAttributeValue> entry : content.entrySet()) {
            if (!isFirst) {
                result.append(",\n");
            }
            result.append(JavaScriptPrimitive.quote(entry.getKey())).append(": ").append(entry.getValue().toString());
            isFirst = false;
        }
        result.append("\n").append('}');
        return result.toString();
    }
}
