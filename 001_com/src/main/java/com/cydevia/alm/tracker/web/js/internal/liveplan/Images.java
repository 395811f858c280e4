package com.cydevia.alm.tracker.web.js.internal.liveplan;

// SKELETON h001
public class Images {
}
