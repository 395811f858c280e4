/*
 * Wraps one old-API test step result as a new-API TestStepResult, delegating its fields to a
 * ProxyTestStepResultFields built once in the constructor. render() always throws
 * UnsupportedOperationException.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResult;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResultFields;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestStepResult;

import org.jetbrains.annotations.NotNull;

public class ProxyTestStepResult implements TestStepResult {

    @NotNull
    private ProxyTestStepResultFields fields;

    public ProxyTestStepResult(@NotNull final ITestStepResult testStepResult, @NotNull final ITestRecord testRecord,
                               @NotNull final InternalReadOnlyTransaction transaction) {
        // The owning test record is passed through so the fields can reach its test run.
        this.fields = new ProxyTestStepResultFields(testStepResult, testRecord, transaction);
    }

    @Override
    @NotNull
    public TestStepResultFields fields() {
        return this.fields;
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> render() {
        throw new UnsupportedOperationException();
    }

}
