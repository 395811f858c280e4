/*
 * Adapts a tracker test record to the shared test record interface, answering state questions from
 * the wrapped record and handing out fields, steps, a renderer and the parent run. The fields
 * object is built once in the constructor with a reference back to this record, while steps and
 * renderers are created anew on each call. missingParameters combines the planned and paused state
 * with a ParametersResolver.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordFields;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordRenderer;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordSteps;
import com.cydevia.alm.shared.api.model.tr.record.internal.InternalTestRecord;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.tracker.model.ITestRecord;

import org.jetbrains.annotations.NotNull;

public class ProxyTestRecord implements InternalTestRecord {

    @NotNull
    private final ProxyTestRecordFields fields;
    @NotNull
    private final InternalReadOnlyTransaction transaction;
    @NotNull
    private final ITestRecord oldTestRecord;

    public ProxyTestRecord(@NotNull ITestRecord oldTestRecord, @NotNull InternalReadOnlyTransaction transaction) {
        this.oldTestRecord = oldTestRecord;
        this.transaction = transaction;
        // Created after the other two fields are set, so anything the fields object reads from
        // this record while it is being built is already assigned.
        fields = new ProxyTestRecordFields(this, transaction);
    }

    @Override
    @NotNull
    public TestRecordFields fields() {
        return fields;
    }

    @Override
    @NotNull
    public TestRecordRenderer render() {
        transaction.checkNotFinished();
        return new TestRecordRendererImpl(transaction.context(), this);
    }

    @Override
    @NotNull
    public ITestRecord getOldApi() {
        return oldTestRecord;
    }

    @Override
    @NotNull
    public TestRecordSteps testSteps() {
        return testSteps(false);
    }

    @Override
    @NotNull
    public TestRecordSteps testSteps(boolean allowOldTestSteps) {
        return new TestRecordStepsImpl(this, allowOldTestSteps);
    }

    @Override
    public boolean isPaused() {
        return oldTestRecord.isPaused();
    }

    @Override
    public boolean isPlanned() {
        return oldTestRecord.isPlanned();
    }

    @Override
    @NotNull
    public TestRun testRun() {
        // The parent run is looked up through the transaction from the tracker run on every call,
        // not cached.
        return (TestRun) transaction.testRuns().getBy().oldApiObject(oldTestRecord.getTestRun());
    }

    @Override
    public boolean isIteration() {
        return getOldApi().isIteration();
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<String> missingParameters() {
        if (!isPlanned() && !isPaused()) {
            // no parameters missing if not planned or paused
            return ImmutableStrictList.EMPTY;
        }
        // Building the resolver from this record throws IllegalArgumentException if the record has
        // no test case.
        return new ParametersResolver(this).missingParameters();
    }
}
