/*
 * Creates the value objects used to serialize chart options as JavaScript. Each nullable factory
 * method maps Java null to a raw null literal. Date formatting is left to subclasses through
 * dateFromString.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JavaScriptFactory {

    public @NotNull JavaScriptObject object() {
        return new JavaScriptObject();
    }

    public @NotNull JavaScriptArray array() {
        return new JavaScriptArray();
    }

    public @NotNull JavaScriptAttributeValue nullLiteral() {
        return new JavaScriptRaw("null");
    }

    public @NotNull JavaScriptAttributeValue string(@Nullable String value) {
        if (value == null) {
            return nullLiteral();
        }
        return new JavaScriptPrimitive(value);
    }

    public @NotNull JavaScriptAttributeValue number(@Nullable Number value) {
        if (value == null) {
            return nullLiteral();
        }
        return new JavaScriptPrimitive(value);
    }

    public @NotNull JavaScriptAttributeValue date(@Nullable Date value) {
        if (value == null) {
            return nullLiteral();
        }
        // The text from dateFromString is emitted raw, so a subclass must return a complete
        // JavaScript expression.
        return js(dateFromString(value));
    }

    protected abstract @NotNull String dateFromString(@NotNull Date value);

    public @NotNull JavaScriptAttributeValue bool(boolean value) {
        return new JavaScriptPrimitive(value);
    }

    /**
     * The text is inserted verbatim into the generated script, unlike string and number, which
     * wrap their values in JavaScriptPrimitive.
     */
    public @NotNull JavaScriptAttributeValue js(@Nullable String value) {
        if (value == null) {
            return nullLiteral();
        }
        return new JavaScriptRaw(value);
    }

}
