/*
 * Copies a test run's template flag and manual test case selection into plain fields, so both can
 * later be read through TestRunUiConfiguration without the test run. Filling happens in
 * runNNWithReturnNN, which is excluded from GWT compilation. initialize guards it with a type
 * check.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRun;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunUiConfigurationImpl extends GwtIncompatibleHelper<InternalTestRun, TestRunUiConfiguration> implements TestRunUiConfiguration {

    private boolean isTemplate;
    private boolean hasManualTestCaseSelection;

    /**
     * Returns null for any object that is not a TestRun. Otherwise it fills this instance and
     * returns it.
     */
    @Nullable
    public TestRunUiConfiguration initialize(@NotNull ModelObject object) {
        if (object instanceof TestRun) {
            return runNNWithReturnNN((InternalTestRun)object);
        }
        return null;
    }

    /**
     * Overwrites both fields and returns this same instance rather than a new one.
     */
    @GwtIncompatible
    @Override
    @NotNull
    public TestRunUiConfiguration runNNWithReturnNN(@NotNull InternalTestRun testRun) {
        isTemplate = testRun.fields().isTemplate().get();
        hasManualTestCaseSelection = testRun.hasManualTestCaseSelection();
        return this;
    }

    @Override
    public boolean isTemplate() {
        return isTemplate;
    }

    @Override
    public boolean hasManualTestCaseSelection(){
        return hasManualTestCaseSelection;
    }

}
