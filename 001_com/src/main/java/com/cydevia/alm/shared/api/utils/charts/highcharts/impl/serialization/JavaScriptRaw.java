/*
 * Holds JavaScript source that is emitted verbatim: toString returns the stored text unchanged, as
 * for the null literal.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization;

import javax.validation.constraints.NotNull;

public class JavaScriptRaw implements JavaScriptAttributeValue {
    private final @NotNull String value;

    public JavaScriptRaw(@NotNull String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
