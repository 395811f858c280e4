package com.cydevia.reina.web.shared;

import org.jetbrains.annotations.NotNull;

/**
 * Lets table cells receive a debug id for identifying the control in tests.
 */
public interface IJSTestable
{
    /**
     * Sets debug id (for example using text) to the edit control.
     * Any previous debug id string is overwritten.
     *
     * @param debugId id string to be stored into edit control
     */
    void ensureTableDebugId( @NotNull final String debugId );
}
