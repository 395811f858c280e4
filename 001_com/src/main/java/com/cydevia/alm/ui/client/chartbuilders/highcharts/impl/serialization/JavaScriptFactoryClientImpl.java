package com.cydevia.alm.ui.client.chartbuilders.highcharts.impl.serialization;

// SKELETON h001
public class JavaScriptFactoryClientImpl {
}
