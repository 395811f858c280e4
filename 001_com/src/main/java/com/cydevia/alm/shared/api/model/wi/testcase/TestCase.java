package com.cydevia.alm.shared.api.model.wi.testcase;

import com.cydevia.alm.shared.api.model.ts.TestStepsField;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;

/**
 * Test case view of a work item.
 */
public interface TestCase {

    /**
     * The steps whose parameter names usedParameterNames reports.
     */
    @NotNull
    TestStepsField testSteps();

    /**
     * Names of the test parameters the steps use.
     */
    @NotNull
    ImmutableStrictList<String> usedParameterNames();
}
