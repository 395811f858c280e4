/*
 * Common type for values that render themselves as JavaScript text through toString.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization;

public interface JavaScriptAttributeValue {
}
