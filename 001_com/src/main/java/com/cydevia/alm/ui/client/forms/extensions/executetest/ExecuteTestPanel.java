/*
 * Holds the server-filled state of the manual test execution panel for one test case in one test
 * run. initialize resolves the run and records whether it is finished and may be executed. It also
 * gathers one result per iteration, builds the record of the selected iteration, prepares the head
 * test steps and collects previous results. persist hands the panel to the manual test executor of
 * the "execute-test" extension, and loadAfterPersist reads that executor's last result back and
 * rebuilds the iteration results from the run. The iteration index lives in the shared data
 * object, and GwtIncompatible methods are left out of the GWT client build.
 */
package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordFields;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.web.internal.shared.JSTestStep;
import com.cydevia.alm.ui.server.forms.extensions.executetest.impl.ExecuteTestExtension;
import com.cydevia.alm.ui.server.forms.extensions.executetest.impl.PreviousTestResultsCollector;
import com.cydevia.alm.ui.server.forms.extensions.executetest.impl.TestRecordStructureCreator;
import com.cydevia.alm.ui.server.forms.extensions.executetest.impl.TestStepsTransformer;
import com.cydevia.alm.ui.server.forms.extensions.impl.FormExtensionsRegistry;
import com.cydevia.core.config.Configuration;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecuteTestPanel implements CanBeInitializedOnServer, CanBePersistedOnServer, CanBePersistedAndLoadedOnServer {

	public ExecuteTestExtensionData data;

	public TestRecordStructure record;
	public List<JSTestStep> headTestStepTemplates;
	public List<String> headTestStepsLabels;
	public List<String> headTestStepsTooltips;

	/////////////////////////////// INITIALIZATION

	@SuppressWarnings("UnusedDeclaration")
	private ExecuteTestPanel() {
		//empty constructor
	}
	public ExecuteTestPanel(@NotNull ExecuteTestExtensionData data) {
		this.data = data;
	}

	@GwtIncompatible
	@Override
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		// Without a test case reference nothing is loaded, so every field keeps its default value.
		if (data.testCaseReference == null) {
			return;
		}

		TestRun testRun = null;

		// A reference that lacks a project id or an id counts as no run at all.
		if(checkTestRunReference()) {
			TestRunReference ref = data.testRunReference;
			testRun = ObjectUtils.notNull(ref).getCurrent(transaction);
		}

		// These are reset so that values from an earlier initialize on the same object do not
		// survive.
		expectedTestRunStructure = null;
		isTestRunFinished = false;

		// Unresolvable runs and template runs are dropped, and their reference is cleared in the
		// data, so every later step treats the panel as having no run.
		if	(testRun == null || testRun.isUnresolvable() || testRun.fields().isTemplate().get())
		{
			data.testRunReference = null;
			testRun = null;
		} else {
			setTestRunFinished(testRun);
			setCanExecuteTestRun(testRun);

			this.testRunRevision = testRun.getReference().actualRevision();

			// These are the run's records for this test case, one per iteration, and their count
			// bounds the valid iteration index.
			IterableWithSize<TestRecord> testRecords = testRun.fields().records().byTestCase(data.testCaseReference.toPath());
			if (!testRecords.isEmpty()) {
				setExpectedTestRunStructure(transaction, testRun);

				// An index outside the records falls back to the first iteration, e.g. with 2
				// records and index 2, 2 < 3 holds, so the index becomes 0.
				if (testRecords.size() < getIterationIndex() + 1)
				{
					setIterationIndex(0);
				}

				Iterator<TestRecord> iterator = testRecords.iterator();
				int length = testRecords.size();
				// The loop stops at either the reported size or the end of the iterator, whichever
				// comes first.
				for (int i = 0; i < length && iterator.hasNext(); ++i) {
					TestRecord iteration = iterator.next();
					TestRecordFields iterationFields = iteration.fields();
					// Statuses are appended without clearing the list first, unlike in
					// loadAfterPersist.
					getIterationResults().add(new IterationResult(iterationFields.result().optionId()));

					// A record structure is built only for the selected iteration and only if it
					// is not planned; otherwise record keeps its previous value.
					if (getIterationIndex() == i && !iteration.isPlanned()) {
						createTestRecordStructure(iteration);
					}
				}
			}
			else
			{
				// The run has no record for this case yet, so a confirmation is pending only when
				// the run selects test cases manually.
				this.executeConfirmationPending = "manualSelection".equals(testRun.fields().selectTestCasesBy().optionId());
			}
		}

		// The test case is resolved even when there is no run, because test steps and previous
		// results need it in both cases.
		InternalWorkItem workItem = transaction.workItems().getBy().reference(data.testCaseReference);

		if (data.testStepsEnabled) {
			fillTestSteps(workItem, testRun);
		}

		collectPreviousTestResults(workItem);

		if (testRun != null)
		{
			String selectTestCasesOptionId = testRun.fields().selectTestCasesBy().optionId();
			// A planned revision is taken only for runs that select cases from a document, and
			// only the static variant allows execution from any revision.
			if ("dynamicLiveDoc".equals(selectTestCasesOptionId) || "staticLiveDoc".equals(selectTestCasesOptionId))
			{
				allowExecutionFromAnyRevision = "staticLiveDoc".equals(selectTestCasesOptionId);
				Document doc = testRun.fields().document().get();
				if(doc != null)
				{
					plannedTestCaseRevision = doc.items().revisionOfWorkItem(workItem);
				}
			}
		}
	}

	private ExecuteTestExtensionData.TestRunStructure expectedTestRunStructure;

	@GwtIncompatible
	private void setExpectedTestRunStructure(@NotNull InternalReadOnlyTransaction transaction, @NotNull TestRun testRun) {
		this.expectedTestRunStructure = ExecuteTestExtensionData.TestRunStructure.getTestRunStructure(testRun, transaction);
	}

	@Nullable
	public ExecuteTestExtensionData.TestRunStructure getExpectedTestRunStructure() {
		return expectedTestRunStructure;
	}

	private boolean isTestRunFinished;

	@GwtIncompatible
	private void setTestRunFinished(@NotNull TestRun testRun) {
		// The run counts as finished when it has a finished-on value.
		this.isTestRunFinished = testRun.getOldApi().getFinishedOn() != null;
	}

	public boolean isTestRunFinished() {
		return this.isTestRunFinished;
	}

	private boolean canExecuteTestRun;

	@GwtIncompatible
	private void setCanExecuteTestRun(@NotNull TestRun testRun) {
		this.canExecuteTestRun = testRun.can().execute();
	}

	public boolean canExecuteTestRun() {
		return this.canExecuteTestRun;
	}

	@GwtIncompatible
	private boolean checkTestRunReference() {
		// Returns false for a null reference or for an empty project id or id.
		if (data.testRunReference == null || StringUtils.isEmpty(data.testRunReference.projectId()) || StringUtils.isEmpty(data.testRunReference.id())) {
			return false;
		}
		return true;
	}

	@GwtIncompatible
	protected void collectPreviousTestResults(@NotNull InternalWorkItem workItem) {
		ITestManagementService service = new TestManagementServiceAccessor().getTestingService();

		// The configured record limit bounds how many previous records the collector gathers.
		final int testRecordsLimit = Configuration.getInstance().ui().testExtensionRecordsLimit();

		PreviousTestResultsCollector collector = new PreviousTestResultsCollector(data, service, workItem.getOldApi(), testRecordsLimit);
		collector.execute();
		// The collector writes its results into this panel's fields.
		collector.assignResultIntoTestExtensionData(this);
	}

	@GwtIncompatible
	protected void createTestRecordStructure(@NotNull TestRecord iteration) {
		// The steps-enabled flag decides whether the structure is built with test steps.
		TestRecordStructureCreator creator = new TestRecordStructureCreator(iteration.getOldApi(), data.testStepsEnabled);
		this.record = creator.create();
	}

	@GwtIncompatible
	private void fillTestSteps(@NotNull InternalWorkItem testCase, @Nullable TestRun testRun) {
		TestStepsTransformer transformer = new TestStepsTransformer(testCase);
		TestStepsTransformer.Result transformationResult = transformer.transformForExecution(testRun, data.allowOldTestSteps(), getIterationIndex());
		// When there are no steps, the head step fields and parametersMissing keep their prior
		// values, e.g. null and false on a new panel.
		if (transformationResult.hasTestSteps) {
			this.headTestStepTemplates = transformationResult.testSteps;
			this.headTestStepsLabels = transformationResult.testStepsLabels;
			this.headTestStepsTooltips = transformationResult.testStepsTooltips;
			this.parametersMissing = transformationResult.hasMissingParameters;
		}
	}

	/////////////////////////////// MANUAL TEST EXECUTION

	public boolean executeConfirmationPending;
	public boolean parametersMissing;
	/**
	 * Null means HEAD, because the checkers turn it into a Revision through Revision.fromString.
	 */
	public String plannedTestCaseRevision;
	public boolean allowExecutionFromAnyRevision;

	@GwtIncompatible
	@Override
	public void persist(@NotNull InternalWriteTransaction transaction) {
		// The same registry key is looked up here and in loadAfterPersist, so both methods use one
		// executor.
		ExecuteTestExtension extension = (ExecuteTestExtension) FormExtensionsRegistry.getInstance().getExtension("execute-test");
		extension.getManualTestExecutor().executeManualTest(this);
	}

	@GwtIncompatible
	@Override
	public void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction) {
		ExecuteTestExtension extension = (ExecuteTestExtension) FormExtensionsRegistry.getInstance().getExtension("execute-test");
		// Fetches the outcome of the execution that persist just performed for this panel.
		ExecuteTestExtensionData.ExecuteManualTestResult result = extension.getManualTestExecutor().getLastResultUpdateForManualExecute(this);

		this.testCasePreviousResults = result.testCasePreviousResults;
		this.testStepsPreviousResults = result.testStepsPreviousResults;
		this.record = result.testRecordStructure;

		// The run is loaded again so that the iteration statuses show the records written by the
		// execution.
		TestRun testRun = data.testRunReference.getCurrent(transaction);
		IterableWithSize<TestRecord> testRecords = testRun.fields().records().byTestCase(data.testCaseReference.toPath());

		Iterator<TestRecord> iterator = testRecords.iterator();

		// Clearing first keeps the statuses from being appended a second time on top of those from
		// initialize.
		getIterationResults().clear();
		int length = testRecords.size();
		for (int i = 0; i < length && iterator.hasNext(); ++i) {
			TestRecord iteration = iterator.next();
			TestRecordFields iterationFields = iteration.fields();
			getIterationResults().add(new IterationResult(iterationFields.result().optionId()));
		}
	}

	/////////////////////////////// PROPERTIES

	static class IterationResult implements IsSerializable, Serializable {
		@Nullable
		private String statusId;

		public IterationResult(@Nullable String statusId) {
			this.statusId = statusId;
		}

		@SuppressWarnings("UnusedDeclaration")
		private IterationResult() {
		}

		@Nullable
		public String getStatusId() {
			return statusId;
		}
	}

	@NotNull
	private List<IterationResult> iterationResults = new ArrayList<>();

	public String testRunRevision;

	/**
	 * The index is read from and written to the data object, so it travels with that object rather
	 * than with the panel.
	 */
	public int getIterationIndex() {
		return this.data.getIteration();
	}

	public void setIterationIndex(int iterationIndex) {
		this.data.setIteration(iterationIndex);
	}

	@NotNull
	public List<IterationResult> getIterationResults() {
		return this.iterationResults;
	}

	/**
	 * Returns false when no record has been built.
	 */
	public boolean isPaused() {
		if (record != null && record.isPaused()) {
			return true;
		}
		return false;
	}

	@NotNull
	public List<List<ExecuteTestExtensionData.PreviousResult>> testStepsPreviousResults = new ArrayList<>();
    @NotNull
	public List<ExecuteTestExtensionData.PreviousResult> testCasePreviousResults = new ArrayList<>();
}
