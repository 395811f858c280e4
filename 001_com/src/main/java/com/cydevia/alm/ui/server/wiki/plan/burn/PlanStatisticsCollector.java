package com.cydevia.alm.ui.server.wiki.plan.burn;

// SKELETON h001
public class PlanStatisticsCollector {
}
