package com.cydevia.alm.shared.widget.composite;

import org.jetbrains.annotations.NotNull;

/**
 * Receives events fired on cells of a {@link SharedGrid}.
 */
public interface SharedGridCellEventHandler {

    /**
     * event.getCell() gives the cell the event happened in.
     */
    void handle(@NotNull SharedGridCellEvent event);
}
