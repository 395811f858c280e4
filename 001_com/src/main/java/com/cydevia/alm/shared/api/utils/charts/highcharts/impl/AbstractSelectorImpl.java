/*
 * Holds one optional string that a subclass picks through setValue, and hands it out as a
 * JavaScript attribute value by wrapping it with the factory each time getValue is called.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptAttributeValue;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractSelectorImpl implements AttributeSelector {
    @NotNull
    private final JavaScriptFactory factory;
    /**
     * Stays null until a subclass calls setValue.
     */
    @Nullable
    private String value;
    
    public AbstractSelectorImpl(@NotNull JavaScriptFactory factory) {
        this.factory = factory;
    }

    @Override
    @Nullable
    public JavaScriptAttributeValue getValue() {
        return factory.string(value);
    }
    
    protected void setValue(@Nullable String value) {
        this.value = value;
    }
}
