package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

/**
 * Option of Test Run enumeration used for option how test cases can be selected. Enumeration of this type must be applicable only for the Test Run type.
 */
public interface ISelectTestCasesByOpt extends IEnumOption {
    /**
     * Option ids for how a test run picks its test cases; stored values, so they must not be
     * renamed.
     */
    String OPT_MANUAL_SELECTION = "manualSelection";

    String OPT_STATIC_QUERY_RESULT = "staticQueryResult";

    /**
     * The dynamic variants differ from the static ones in re-evaluating the query or document
     * rather than keeping a fixed result.
     */
    String OPT_DYNAMIC_QUERY_RESULT = "dynamicQueryResult";

    String OPT_STATIC_LIVEDOC = "staticLiveDoc";

    String OPT_DYNAMIC_LIVEDOC = "dynamicLiveDoc";

    /**
     * Test cases are chosen by an automated process instead of by a user.
     */
    String OPT_AUTOMATED_PROCESS = "automatedProcess";

}
