/*
 * Turns the test steps of a test case, and optionally the step results of a test record, into HTML
 * strings on the server so the client can display them. The header holds one rendered column name
 * per step key. Each step holds its rendered values plus the comment and result id of the result
 * at the same position. When the test case or its steps are absent, header and steps both stay
 * null, and readers must handle that.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResult;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResultsField;
import com.cydevia.alm.shared.api.model.ts.TestStep;
import com.cydevia.alm.shared.api.model.ts.TestSteps;
import com.cydevia.alm.shared.api.model.ts.TestStepsField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrxTestStepsData implements Serializable, IsSerializable {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    public static class Header implements Serializable, IsSerializable {

        /** serialVersionUID */
        private static final long serialVersionUID = 1L;
        /**
         * Column names as rendered HTML, in the order of the test steps' keys.
         */
        private List<String> columnNames;

        @SuppressWarnings("unused")
        private Header() { // For serialization only
        }

        private Header(@NotNull List<String> values) {
            this.columnNames = values;
        }

        @NotNull
        List<String> columnNames() {
            return columnNames;
        }

    }

    public static class Step implements Serializable, IsSerializable {

        /** serialVersionUID */
        private static final long serialVersionUID = 1L;
        /**
         * The step's cell values as HTML, in the order the step returns them.
         */
        private List<String> values;
        /**
         * actualResult and resultId stay null when the step has no matching result.
         */
        @Nullable
        private String actualResult;
        @Nullable
        private String resultId;

        @SuppressWarnings("unused")
        private Step() { // For serialization only
        }

        @SuppressWarnings("null")
        @GwtIncompatible
        public Step(@NotNull TestStep step, @Nullable TestStepResult testStepResult) {
            ArrayList<String> values = new ArrayList<>();
            for (Text testStep : step.values()) {
                values.add(testStep.asHtml());
            }
            this.values = values;
            if (testStepResult != null) {
                // The result comment is rendered to HTML for the client, while resultId keeps the
                // id of the chosen result option.
                this.actualResult = testStepResult.fields().comment().render().htmlFor().gwt();
                this.resultId = testStepResult.fields().result().id();
            }
        }

        @NotNull
        List<String> values() {
            return values;
        }

        @Nullable
        String actualResult() {
            return actualResult;
        }

        @Nullable
        String resultId() {
            return resultId;
        }

    }

    /**
     * Stays null unless built from a test case that has steps.
     */
    @Nullable
    private Header header = null;

    @Nullable
    private List<Step> steps = null;

    @SuppressWarnings("unused")
    private TrxTestStepsData() {
        // For serialization only
    }

    @GwtIncompatible
    TrxTestStepsData(@NotNull TestRecord record) {
        // A record without a linked test case leaves header and steps null.
        WorkItem wi = record.fields().testCase().get();
        TestStepResultsField testStepResults = record.fields().testStepResults();
        if (wi != null) {
            checkAndInitialize(wi, testStepResults);
        }
    }

    /**
     * @param testCase
     *            The test case with the test steps to convert
     */
    @GwtIncompatible
    public TrxTestStepsData(@NotNull WorkItem testCase) {
        // Without a record there are no results, so every step's actualResult and resultId stay
        // null.
        checkAndInitialize(testCase, null);
    }

    @GwtIncompatible
    private void checkAndInitialize(@NotNull WorkItem wi, @Nullable TestStepResultsField testStepResults) {
        TestStepsField testStepsField = wi.testCase().testSteps();
        // Either the field or its value may be missing, and both cases leave this object empty.
        if (testStepsField != null) {
            TestSteps testSteps = testStepsField.get();
            if (testSteps != null) {
                initialize(testSteps, testStepResults);
            }
        }
    }

    @GwtIncompatible
    private void initialize(@NotNull TestSteps testSteps, @Nullable TestStepResultsField testStepResultsField) {
        // The header is built from the keys of the test steps and the steps from their rows.
        createHeader(testSteps);
        createSteps(testSteps, testStepResultsField);
    }

    @GwtIncompatible
    private void createHeader(@NotNull TestSteps testSteps) {
        List<EnumOption> columnEnums = testSteps.keys().asList();
        List<String> columns = new ArrayList<>();
        for (EnumOption enumOption : columnEnums) {
            columns.add(enumOption.render().htmlFor().gwt());
        }
        this.header = new Header(columns);
    }

    @GwtIncompatible
    private void createSteps(@NotNull TestSteps testSteps, @Nullable TestStepResultsField testStepResultsField) {
        ArrayList<Step> steps = new ArrayList<>();
        // Results are copied into a list once so they can be looked up by index.
        ArrayList<TestStepResult> result = null;
        if (testStepResultsField != null) {
            result = testStepResultsField.toArrayList();
        }
        ReadOnlyStrictList<? extends TestStep> testStepsSource = testSteps.steps();
        for (int i = 0; i < testStepsSource.size(); i++) {
            TestStepResult testStepResult = null;
            // Steps and results are paired by position, and steps beyond the last result get none.
            // With 3 steps and 2 results, the step at index 2 is built with a null result.
            if (result != null && result.size() > i) {
                testStepResult = result.get(i);
            }
            steps.add(new Step(testStepsSource.get(i), testStepResult));
        }
        this.steps = steps;
    }

    @Nullable
    Header header() {
        return header;
    }

    @Nullable
    List<Step> steps() {
        return steps;
    }

}
