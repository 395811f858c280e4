package com.cydevia.alm.reports.web.js;

// SKELETON h001
public class TrendPanel {
}
