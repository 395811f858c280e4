/*
 * Mutable holder grouping item URIs with top and bottom priorities and two bundle values.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import java.util.ArrayList;
import java.util.List;

public class PriorityBundle {
    public Float topPriority;
    public Float bottomPriority;
    public List<String> uris = new ArrayList<>();
    public Float bundleBase;
    public Float bundlePart;
}
