package com.cydevia.alm.tracker.web.internal.shared;

// SKELETON h001
public class JSLinkedOslcItem {
}
