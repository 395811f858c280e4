package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

/**
 * Option of Status enumeration. Enumeration of this type must be applicable for at least
 * one Type of work items.
 * <p>
 * Each instance always has the boolean property {@link #isTerminal() "terminal"}.
 * <p>
 */
public interface IStatusOpt extends IEnumOption {

    /**
     * Key of the boolean property read by isTerminal(); every status option carries it.
     */
    String PROPERTY_KEY_TERMINAL = "terminal";
    /**
     * Key of the optional description property of a status option.
     */
    String PROPERTY_KEY_DESCRIPTION = "description";

    /**
     * @return 'true' if this status is the terminal one.
     */
    boolean isTerminal();

}
