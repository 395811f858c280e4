package com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization;

// SKELETON h001
public class JavaScriptObject {
}
