/*
 * Hands out sequential preview ids, with separate counters for headings and for other work items;
 * heading ids carry an underscore prefix.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.internal.ModuleManager;
import com.cydevia.platform.persistence.IEnumOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PreviewWorkItemIdGenerator {

    private int lastWorkItemId;
    private int lastHeadingId;

    @NotNull
    public String nextId(@Nullable final Object type) {
        if (isHeading(type)) {
            // Pre-increment makes both sequences start at 1: the calls heading, other, heading
            // give _1, 1, _2.
            return "_" + String.valueOf(++lastHeadingId);
        } else {
            return String.valueOf(++lastWorkItemId);
        }
    }

    private boolean isHeading(@Nullable final Object type) {
        if (type instanceof IEnumOption) {
            return ModuleManager.isHeadingType((IEnumOption) type);
        } else {
            // A type given as a string is a heading only when it is exactly "heading"; null is
            // never a heading.
            return "heading".equals(type);
        }
    }
}
