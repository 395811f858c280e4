/*
 * Serializable list of priority values that compares by list contents and finds the entry
 * preceding a given priority.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PriorityEnumeration implements Serializable, IsSerializable {

    @SuppressWarnings({"UnusedDeclaration", "unused"})
    private PriorityEnumeration() {
    }

    public PriorityEnumeration(@NotNull List<PriorityValue> values) {
        this.enums = values;
    }

    public List<PriorityValue> enums;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof PriorityEnumeration) {
            PriorityEnumeration o = (PriorityEnumeration) other;
            return ObjectUtils.areEqual(enums, o.enums);
        }
        return false;
    }

    /**
     * Walks enums in list order and returns the entry just before the first one whose priority is
     * at or below the given value. With the list [3, 2, 1], 2.5 gives 3 and 5 gives null. If no
     * entry qualifies, as with 0.5, it returns the second-to-last entry (2), or null for lists of
     * one entry or none.
     */
    @Nullable
    public PriorityValue getPreviousPriority(float priority) {
        PriorityValue previousEnum = null;
        for (PriorityValue enu : enums) {
            if (priority >= enu.getPriority()) {
                return previousEnum;
            }
            previousEnum = enu;
        }
        if (enums.size() > 1) {
            return enums.get(enums.size() - 2);
        }
        return null;
    }
}
