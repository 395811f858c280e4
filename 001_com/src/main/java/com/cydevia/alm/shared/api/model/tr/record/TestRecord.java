package com.cydevia.alm.shared.api.model.tr.record;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.tracker.model.ITestRecord;

import org.jetbrains.annotations.NotNull;

/**
 * One record of a Test Run, giving its fields, steps, owning run and renderer.
 */
public interface TestRecord extends
        CanRender<TestRecordRenderer>,
        HasFields
{
    @NotNull
    @Override
    TestRecordFields fields();

    /**
     * The record's steps, each paired with its own result if it has one.
     */
    @NotNull
    TestRecordSteps testSteps();

    @NotNull
    TestRun testRun();

    @NotNull
    @Override
    TestRecordRenderer render();

    /**
     * Returns the old API object of this record.
     */
    @NotNull
    @GwtIncompatible
    ITestRecord getOldApi();

    // Helper methods

    /**
     * Return true when an iteration has status Pause.
     */
    boolean isPaused();

    /**
     * Return true when an iteration has status Planned.
     */
    boolean isPlanned();

    /**
     * Return true when the record is an iteration.
     */
    boolean isIteration();

    /**
     * List of parameters that are not present in Test Case's parameter set.
     */
    @NotNull
    IterableWithSize<String> missingParameters();
}
