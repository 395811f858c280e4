/*
 * Priority entry with a label, color and icon, serializable for both Java serialization and GWT
 * RPC.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.util.StringUtils;

import java.io.Serializable;

public class PriorityValue implements Serializable, IsSerializable {

    private PriorityValue() {
    }

    public PriorityValue(float priority, String label, String color, String icon) {
        // The priority is kept as its decimal text; for example, 1.5f is stored as "1.5", and
        // getPriority parses it back on each call.
        this.priority = priority + "";
        this.label = label;
        this.color = color;
        this.icon = icon;
    }

    private String priority;
    private String label;
    private String color;
    private String icon;

    public float getPriority() {
        return Float.parseFloat(priority);
    }

    public String getLabel() {
        return label;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Only the priority and the label decide equality, so entries that differ just in color or
     * icon are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof PriorityValue) {
            PriorityValue o = (PriorityValue) other;
            return getPriority() == o.getPriority() && StringUtils.areEqual(getLabel(), o.getLabel());
        }
        return false;
    }
}
