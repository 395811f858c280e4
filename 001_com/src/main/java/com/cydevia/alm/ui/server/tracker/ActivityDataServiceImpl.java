package com.cydevia.alm.ui.server.tracker;

// SKELETON h001
public class ActivityDataServiceImpl {
}
