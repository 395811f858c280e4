/*
 * Renders test step text to HTML for the Excel target and reports whether an execution record has
 * parameters without values. The constructor converts the old-API test case, run and record into
 * the newer model over one read-only transaction, and both methods then reuse it.
 */
package com.cydevia.alm.ui.server;

import com.cydevia.alm.server.api.model.fields.ProxyText;
import com.cydevia.alm.server.api.model.tr.ProxyTestRun;
import com.cydevia.alm.server.api.model.tr.record.ProxyTestRecord;
import com.cydevia.alm.server.api.model.ts.TestStepText;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.parameter.Parameter;
import com.cydevia.alm.shared.api.model.parameter.ParametersField;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestStepsRenderer implements RenderingProvider.ITestStepsRenderer {

	@NotNull
	private ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
	@NotNull
	private InternalWorkItem testCase;
	@Nullable
	private TestRecord recordForExecution;

	/**
	 * The test case is always resolved. recordForExecution is set only when a run is given and
	 * stays null otherwise; the optional record is handed to the run, which returns the record for
	 * execution.
	 */
	public TestStepsRenderer(@Nullable ITestRun oldTestRun, @NotNull IWorkItem oldTestCase, @Nullable ITestRecord oldTestRecord) {
		testCase = transaction.workItems().getBy().oldApiObject(oldTestCase);
		TestRecord testRecord = null;
		if (oldTestRecord != null) {
			testRecord = new ProxyTestRecord(oldTestRecord, transaction);
		}
		if (oldTestRun != null) {
			recordForExecution = new ProxyTestRun(oldTestRun, transaction).recordForExecution(testCase, testRecord);
		}
	}

	@Override
	public boolean hasMissingParameters() {
		// With no execution record this is false; otherwise the first parameter whose value is
		// null makes it true.
		if (recordForExecution != null) {
			ParametersField parameters = recordForExecution.fields().testParameters();
			for (Parameter<?> testParameter : parameters) {
				if (testParameter.value() == null) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	@NotNull
	public Text renderTestStepValue(@Nullable Text testStepValue) {
		String html = null;
		// A null step value, or a render that yields null, gives an empty HTML Text; the execution
		// record passed to TestStepText may be null here.
		if (testStepValue != null) {
			ProxyText text = new ProxyText(testStepValue, testCase.getOldApi(), transaction);
			TestStepText testStepText = new TestStepText(recordForExecution, text);
			html = testStepText.render().htmlForTarget(RichTextRenderTarget.EXCEL);
		}
		return Text.html(html != null ? html : "");
	}
}
