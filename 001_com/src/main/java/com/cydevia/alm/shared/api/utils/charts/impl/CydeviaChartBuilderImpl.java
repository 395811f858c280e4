package com.cydevia.alm.shared.api.utils.charts.impl;

// SKELETON h001
public class CydeviaChartBuilderImpl {
}
