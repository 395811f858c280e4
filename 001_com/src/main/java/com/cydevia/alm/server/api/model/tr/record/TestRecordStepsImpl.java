/*
 * Pairs the steps of a test record's test case with the record's step results and exposes them as
 * read-only lists. The test case's steps are looked up once, on the first call to keys() or
 * steps(), and cached. If the test case is null, both methods return empty lists. Each step result
 * is matched to its step by position, and step values are wrapped in TestStepText bound to the
 * record. Read permission is derived from the test case, the results field and the steps field,
 * and modify is always refused.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.server.api.model.ts.TestStepText;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordStep;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordSteps;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResult;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResultsField;
import com.cydevia.alm.shared.api.model.ts.TestStep;
import com.cydevia.alm.shared.api.model.ts.TestSteps;
import com.cydevia.alm.shared.api.model.ts.TestStepsField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRecordStepsImpl implements TestRecordSteps {

    @NotNull
    private final TestRecord testRecord;
    /**
     * Passed to the test case's testSteps lookup, and also decides the read permission when the
     * test case has no steps field.
     */
    private boolean allowOldTestSteps;

    /**
     * Set before the lookup, so a null test case is not looked up again; testSteps then stays null
     * for the life of this object.
     */
    private boolean initialized;
    private TestSteps testSteps;

    public TestRecordStepsImpl(@NotNull TestRecord testRecord, boolean allowOldTestSteps) {
        this.testRecord = testRecord;
        this.allowOldTestSteps = allowOldTestSteps;
    }

    private void ensureInitialized() {
        if (!initialized) {
            initialized = true;
            // Unlike the renderer, this uses get() and casts the result to InternalWorkItem to
            // reach testSteps(boolean).
            InternalWorkItem testCase = (InternalWorkItem) testRecord.fields().testCase().get();
            if (testCase != null) {
                testSteps = testCase.testCase().testSteps(allowOldTestSteps);
            }
        }
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<EnumOption> keys() {
        ensureInitialized();
        if (testSteps == null) {
            // No test case means no keys, and an empty immutable list is returned.
            return new ImmutableStrictList<>(new EnumOption[0]);
        }
        return testSteps.keys();
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<TestRecordStep> steps() {
        ensureInitialized();

        if (testSteps == null) {
            return new ImmutableStrictList<>(new TestRecordStep[0]);
        }

        StrictList<TestRecordStep> testRecordSteps = new StrictListImpl<>();
        ReadOnlyStrictList<? extends TestStep> steps = testSteps.steps();

        TestStepResultsField resultsField = testRecord.fields().testStepResults();
        // Results are copied into an array so that each one can be picked by the index of its
        // step.
        TestStepResult[] results = resultsField.toArray(new TestStepResult[resultsField.size()]);

        for (int i = 0; i < steps.size(); i++) {
            TestStep testStep = steps.get(i);
            TestStepResult testStepResult = null;
            // Pairing is by position only. With 4 steps and 2 results, steps 3 and 4 get a null
            // result; results beyond the step count are ignored.
            if (i < results.length) {
                testStepResult = results[i];
            }
            testRecordSteps.add(new TestRecordStepImpl(testStep, testStepResult));
        }

        // The list is built fresh on every call, so each call re-reads the current results.
        return testRecordSteps.toImmutable();
    }

    @NotNull
    @Override
    public ModelPermissions can() {
        // A new proxy is returned on each call, and its checks read the record's current state
        // whenever they are invoked.
        return new ProxyTestRecordStepsPermissions();
    }

    /**
     * An inner, non-static class, so values() can reach the enclosing testRecord.
     */
    private class TestRecordStepImpl implements TestRecordStep {
        @NotNull
        private TestStep testStep;
        @Nullable
        private TestStepResult result;

        public TestRecordStepImpl(@NotNull TestStep testStep, @Nullable TestStepResult result) {
            this.testStep = testStep;
            this.result = result;
        }

        @NotNull
        @Override
        public ReadOnlyStrictList<Text> values() {
            StrictList<Text> values = new StrictListImpl<>();
            // Each value is wrapped in a TestStepText tied to the record rather than being
            // returned directly.
            for (Text value : testStep.values()) {
                values.add(new TestStepText(testRecord, value));
            }
            return values.toImmutable();
        }

        @Nullable
        @Override
        public TestStepResult result() {
            return result;
        }
    }
    private class ProxyTestRecordStepsPermissions implements ModelPermissions {
        @Override
        public boolean read() {
            if (!testRecord.fields().testCase().can().read()) {
                return false;
            }
            if (!testRecord.fields().testStepResults().can().read()) {
                return false;
            }

            WorkItem workItem = testRecord.fields().testCase().get();
            if (workItem == null)
                return true;

            TestStepsField stepsField = workItem.testCase().testSteps();
            if (stepsField == null) {
                if (allowOldTestSteps)
                    return workItem.fields().description().can().read();
                return true;
            }
            return stepsField.can().read();
        }

        @Override
        public boolean modify() {
            // no modifying steps from TR.
            return false;
        }
    }
}
