/*
 * Adapts a CommonSelectionState to the DleSelectionState interface by holding it and passing each
 * restore call on to it.
 */
package com.cydevia.alm.shared.dle.selection;

import com.cydevia.alm.shared.commands.CommonSelectionState;
import com.cydevia.alm.shared.dle.DleEventContext;

import org.jetbrains.annotations.NotNull;

public class DleSelectionStateWrapper implements DleSelectionState {

    @NotNull
    private CommonSelectionState selectionState;

    public DleSelectionStateWrapper(@NotNull CommonSelectionState selectionState) {
        this.selectionState = selectionState;
    }

    @Override
    public void restore(@NotNull DleEventContext eventContext) {
        // Delegates unchanged: the wrapper keeps no state of its own and does nothing before or
        // after the call.
        selectionState.restore(eventContext);
    }

}
