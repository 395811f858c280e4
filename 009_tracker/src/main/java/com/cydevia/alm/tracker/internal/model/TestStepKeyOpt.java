/*
 * Wraps a test step key enumeration option, delegating to it and exposing its "columnWidth"
 * property as a string.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

/**
 * Enumeration option wrapper for test step key
 */
public class TestStepKeyOpt extends DelegatingOption implements ITestStepKeyOpt {

    public TestStepKeyOpt(IEnumOption option) {
        super(option);
    }

    /**
     * @return column width
     */
    @Override
    public String getColumnWidth() {
        return getProperty("columnWidth");
    }

}
