package com.cydevia.alm.ui.client.widgets.basic;

// SKELETON h001
public class LinkPanel {
}
