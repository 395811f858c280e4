/*
 * Turns a test case's test steps into client JSTestStep objects. Column labels, tooltips and
 * widths come from the step keys; values are rendered as HTML. Both public transform methods
 * create a fresh Result and hand it to an inner Transformer, which fills it. Steps are first built
 * from the test case, then overwritten or extended by the steps stored on a test record. During
 * execution, missing parameter values are also flagged on the Result.
 */
package com.cydevia.alm.ui.server.forms.extensions.executetest.impl;

import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.parameter.Parameter;
import com.cydevia.alm.shared.api.model.parameter.ParametersField;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.internal.InternalTestRecord;
import com.cydevia.alm.shared.api.model.ts.TestStep;
import com.cydevia.alm.shared.api.model.ts.TestSteps;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSTestStep;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestStepsTransformer {

    /**
     * Output of one transformation. When hasTestSteps is false the lists stay empty; otherwise
     * labels and tooltips hold one entry per step key, in key order.
     */
    public static class Result {

        public boolean hasTestSteps;
        /**
         * Set only by execution rendering with a test run, and only when a record parameter has a
         * null value.
         */
        public boolean hasMissingParameters;
        @NotNull
        public final List<String> testStepsLabels = new ArrayList<String>();
        @NotNull
        public final List<String> testStepsTooltips = new ArrayList<String>();
        @NotNull
        public final List<JSTestStep> testSteps = new ArrayList<JSTestStep>();

    }

    @NotNull
    private InternalWorkItem testCase;

    public TestStepsTransformer(@NotNull InternalWorkItem testCase) {
        this.testCase = testCase;
    }
    
    /**
     * Returns 0 when the test case has no test steps.
     */
    public int getTestStepsCount(boolean allowOldTestSteps) {
    	TestSteps testSteps = getTestSteps(allowOldTestSteps);
        return testSteps != null ? testSteps.steps().size() : 0;
    }

	@NotNull
	public Result transformForExecution(@Nullable TestRun testRun, boolean allowOldTestSteps, int iteration) {
		Result result = new Result();
		TestSteps testSteps = getTestSteps(allowOldTestSteps);
		result.hasTestSteps = testSteps != null;
		if (testSteps != null) {
			new Transformer(testSteps, result).forExecution(testRun, allowOldTestSteps, iteration);
		}
		return result;
	}

	@NotNull
	public Result transformForPreviousResult(@NotNull TestRecord testRecord) {
		Result result = new Result();
		TestSteps testSteps = getTestSteps(true);
		result.hasTestSteps = testSteps != null;
		if (testSteps != null) {
			new Transformer(testSteps, result).forPreviousResult(testRecord);
		}
		return result;
	}
	
	@Nullable
    private TestSteps getTestSteps(boolean allowOldTestSteps) {
        return testCase.testCase().testSteps(allowOldTestSteps);
    }
	
	/**
	 * Writes into the Result given to it. Labels must be filled before the steps are created,
	 * because each JSTestStep receives the same label list.
	 */
	private class Transformer {
		
		@NotNull
		private TestSteps testSteps;
		@NotNull
		private Result result;
		
		public Transformer(@NotNull TestSteps testSteps, @NotNull Result result) {
			this.testSteps = testSteps;
			this.result = result;
		}

		public void forExecution(@Nullable TestRun testRun, boolean allowOldTestSteps, int iteration){
			fillLabelsAndTooltips();
			fillTestStepsForExecution(testRun, allowOldTestSteps, iteration);
		}

		public void forPreviousResult(@NotNull TestRecord testRecord){
			fillLabelsAndTooltips();
			fillTestStepsForPreviousResult(testRecord);
		}
		
		private void fillLabelsAndTooltips(){
			for (EnumOption key : testSteps.keys()) {
				// A label that is empty after trimming falls back to the key id.
				String label = !StringUtils.isEmptyTrimmed(key.label()) ? key.label() : key.id();
                result.testStepsLabels.add(label);
                
                String description = key.fields().description().get();
                // A blank description becomes null instead of being dropped, so tooltips stay
                // aligned by index with the labels.
                if (StringUtils.isEmptyTrimmed(description)){
                    description = null;
                }
                result.testStepsTooltips.add(description);
            }
		}

		/**
		 * Without a test run, only the test case's own steps are produced, and parameters are not
		 * checked.
		 */
		private void fillTestStepsForExecution(@Nullable TestRun testRun, boolean allowOldTestSteps, int iteration){
			ReadOnlyStrictList<? extends TestStep> steps = testSteps.steps();
			createJSTestSteps(steps);
			
            if (testRun != null) {
            	// The steps are rendered against the record for this iteration. If that record is
            	// paused, the reference is first moved to the record's own test case, so steps and
            	// parameters follow the version that was already started.
            	WorkItemReference testCaseReference = testCase.getReference();
                TestRecord recordForExecution = testRun.recordForExecution(iteration).reference(testCaseReference);
                
                TestRecord currentRecord = testRun.fields().records().byTestCaseIteration(testCaseReference.toPath(), iteration);
                if (currentRecord != null && currentRecord.isPaused()){
                    testCaseReference = ObjectUtils.notNull(currentRecord.fields().testCase().get()).getReference();
                    recordForExecution = testRun.recordForExecution(iteration).reference(testCaseReference);
                }
                renderSteps(recordForExecution, allowOldTestSteps);
                ParametersField parameters = recordForExecution.fields().testParameters();
                // Any parameter whose value is null sets hasMissingParameters. The flag is never
                // reset, so one missing value is enough.
                for (Parameter<?> testParameter : parameters) {
                    if (testParameter.value() == null){
                        result.hasMissingParameters = true;
                    }
                }
            }
		}
		
		/**
		 * Builds steps from the test case, then overlays the record's stored steps.
		 */
		public void fillTestStepsForPreviousResult(@NotNull TestRecord testRecord){
			ReadOnlyStrictList<? extends TestStep> steps = testSteps.steps();
			createJSTestSteps(steps);
            renderSteps(testRecord, true);
		}
		
		private void renderSteps(@NotNull TestRecord testRecord, boolean allowOldTestSteps){
			// Overwrites renderedValues by index with the record's own step texts. Steps the
			// record has beyond those createJSTestSteps created are appended.
			ReadOnlyStrictList<? extends TestStep> steps = ((InternalTestRecord)testRecord).testSteps(allowOldTestSteps).steps();
            for (int i = 0; i < steps.size(); ++i) {
                TestStep step = steps.get(i);
                ReadOnlyStrictList<Text> values = step.values();
                List<String> valueList = new ArrayList<String>();
                for (Text stepText : values) {
                    valueList.add(stepText.render().htmlForTarget(RichTextRenderTarget.RP_VIEW));
                }
                JSTestStep jsTestStep;
                // For example, if the test case has 3 steps and the record 4, steps 1 to 3 get new
                // rendered values and step 4 is created with number 4. If the record has fewer
                // steps, the extra test-case steps keep what their constructor gave them.
                if (i < result.testSteps.size()) {
                    jsTestStep = result.testSteps.get(i);
                } else {
                    jsTestStep = new JSTestStep(i + 1, result.testStepsLabels, valueList, getWidths());
                    result.testSteps.add(jsTestStep);
                }
                jsTestStep.renderedValues = valueList.toArray(new String[valueList.size()]);
            }
		}		
		
		/**
		 * Steps are numbered from 1 in list order and share one width list and the result's label
		 * list.
		 */
		private void createJSTestSteps(@NotNull ReadOnlyStrictList<? extends TestStep> steps) {
			List<String> widths = getWidths();
			for (int i = 0; i < steps.size(); i++) {
				List<String> values = transformTestStepValues(steps.get(i));
				JSTestStep jsTestStep = new JSTestStep(i + 1, result.testStepsLabels, values, widths);
				result.testSteps.add(jsTestStep);
			}
		}

		@NotNull
		private List<String> transformTestStepValues(@NotNull TestStep testStep){
			ReadOnlyStrictList<Text> values = testStep.values();
			List<String> valueList = new ArrayList<String>();
			for (Text stepText : values) {
				valueList.add(stepText.render().htmlForTarget(RichTextRenderTarget.RP_VIEW));
			}
			return valueList;
		}

		@NotNull
		private List<String> getWidths(){
			List<String> widths = new ArrayList<String>();
			for (EnumOption key : testSteps.keys()) {
				String width = key.fields().columnWidth().get();
				widths.add(width);
			}
			return widths;
		}
		
	}

}
