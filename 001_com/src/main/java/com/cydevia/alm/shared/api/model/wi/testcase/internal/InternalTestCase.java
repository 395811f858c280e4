package com.cydevia.alm.shared.api.model.wi.testcase.internal;

import com.cydevia.alm.shared.api.model.ts.TestSteps;
import com.cydevia.alm.shared.api.model.wi.testcase.TestCase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal extension of TestCase; the test steps it gives may be null.
 */
public interface InternalTestCase extends TestCase {

    /**
     * Test steps; with allowOldTestSteps steps stored the old way are read too.
     */
    @Nullable
    TestSteps testSteps(boolean allowOldTestSteps);
}
