package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

/**
 * Option of Priority enumeration. Enumeration of this type must be applicable for at least
 * one Type of work items.
 * <p>
 * Each instance always has the float property {@link #getFloat() "minValue"}.
 * <p>
 */
public interface IPriorityOpt extends IEnumOption {
    /**
     * Key of the enum option property that names the standard option this option corresponds to.
     */
    String PROPERTY_KEY_STD_OPTION_ID = "standardOptionId";
    /**
     * The property is named "minValue" but holds the priority read by getFloat().
     */
    String PROPERTY_KEY_PRIORITY = "minValue";

    /**
     * Returns the "minValue" property, which every option carries.
     */
    float getFloat();

}
