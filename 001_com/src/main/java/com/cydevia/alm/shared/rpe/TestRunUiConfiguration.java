/*
 * Exposes two boolean flags of a test run: whether it is a template and whether it has manual test
 * case selection.
 */
package com.cydevia.alm.shared.rpe;

public interface TestRunUiConfiguration {
    public boolean isTemplate();

    public boolean hasManualTestCaseSelection();
}
