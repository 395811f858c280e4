package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

/**
 * Option of test step keys enumeration.
 */
public interface ITestStepKeyOpt extends IEnumOption {
    
    /**
     * Key of the enum option property giving the display width of a step column.
     */
    String PROPERTY_KEY_COLUMN_WIDTH = "columnWidth";

    /**
     * Returns the raw "columnWidth" property string, not parsed to a number.
     */
    String getColumnWidth();
}
