package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Event fired on a cell of a {@link SharedGrid}.
 */
public interface SharedGridCellEvent extends SharedEvent {

    /**
     * The cell the event happened in.
     */
    @NotNull
    SharedGridCell getCell();
}
