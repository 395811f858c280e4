/*
 * Declares one operation that reapplies a saved selection within a given event context.
 */
package com.cydevia.alm.shared.dle.selection;

import com.cydevia.alm.shared.dle.DleEventContext;

import org.jetbrains.annotations.NotNull;

public interface DleSelectionState {
    void restore(@NotNull DleEventContext eventContext);
}
