package com.cydevia.alm.server.api.model.rp.widget;

// SKELETON h001
public class BurnUpChartWidget {
}
