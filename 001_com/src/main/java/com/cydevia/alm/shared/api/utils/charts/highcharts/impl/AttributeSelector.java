/*
 * Contract for anything that supplies a single, possibly null, JavaScript attribute value on
 * request through getValue.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptAttributeValue;

import org.jetbrains.annotations.Nullable;

public interface AttributeSelector {
    @Nullable
    JavaScriptAttributeValue getValue();
}
