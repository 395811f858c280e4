package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.ts.TestStep;

import org.jetbrains.annotations.Nullable;

/**
 * A test step as seen from a record, with the result recorded for it.
 */
public interface TestRecordStep extends TestStep {
    /**
     * null when the step has no result
     */
    @Nullable
    TestStepResult result();
}
