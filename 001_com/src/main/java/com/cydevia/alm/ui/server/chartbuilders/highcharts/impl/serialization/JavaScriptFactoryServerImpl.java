package com.cydevia.alm.ui.server.chartbuilders.highcharts.impl.serialization;

// SKELETON h001
public class JavaScriptFactoryServerImpl {
}
