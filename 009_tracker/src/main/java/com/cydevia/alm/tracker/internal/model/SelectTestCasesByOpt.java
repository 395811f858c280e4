/*
 * Option for how test cases are selected; a thin wrapper that adds only the ISelectTestCasesByOpt
 * type to DelegatingOption.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ISelectTestCasesByOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

public class SelectTestCasesByOpt extends DelegatingOption implements ISelectTestCasesByOpt {

    /**
     * Creates an option delegating to given option
     * 
     * @param option
     */
    public SelectTestCasesByOpt(IEnumOption option) {
        super(option);
    }

}
