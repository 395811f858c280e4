/*
 * Serializes an ordered list of JavaScript values as an array literal, joining each item's
 * toString output with commas between bracket lines.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization;

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

public class JavaScriptArray implements JavaScriptAttributeValue {
    private final @NotNull ArrayList<JavaScriptAttributeValue> content = new ArrayList<>();

    public @NotNull JavaScriptArray add(@NotNull JavaScriptAttributeValue object) {
        content.add(object);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append('[').append("\n");
        // isFirst keeps the separator off the first item, so items 1 and 2 render as 1, 2 between
        // the brackets; an empty list gives only brackets and newlines.
        boolean isFirst = true;
        for (JavaScriptAttributeValue item : content) {
            if (!isFirst) {
                result.append(", ");
            }
            result.append(item.toString());
            isFirst = false;
        }
        result.append("\n").append(']');
        return result.toString();
    }
}
