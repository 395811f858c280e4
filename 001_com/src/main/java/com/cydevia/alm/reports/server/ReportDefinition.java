package com.cydevia.alm.reports.server;

// SKELETON h001
public class ReportDefinition {
}
