/*
 * Gathers recent distinct results for a test case and for each of its steps, so the execute panel
 * can show earlier verdicts and comments. The constructor copies the limits, status options and
 * step count from the extension data. execute must run before the getters or
 * assignResultIntoTestExtensionData, which otherwise hand out null lists. execute fetches up to
 * testRecordsLimit recent records, fills the per-step lists step by step, and then fills a test
 * case list holding comments only, keeping each list within maxRecentItems entries.
 */
package com.cydevia.alm.ui.server.forms.extensions.executetest.impl;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestExtensionData;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestPanel;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects previous test results for the given test case.
 */
public class PreviousTestResultsCollector {
    /**
     * Test management service
     */
    @NotNull
    private ITestManagementService testService;

    /**
     * Test case for results collecting
     */
    @NotNull
    private IWorkItem testCase;

    /**
     * Limit amount of collected previous results (-1 means no limit)
     */
    private int maxRecentItems;

    /**
     * Collected results for test steps
     * That's a list of test steps. Item at index 0 contains result details
     * for the first test step (starting with 0). If there is no results for
     * the given test step, it's an empty list.
     * Otherwise, it's a list of results.
     */
    private List<List<ExecuteTestExtensionData.PreviousResult>> testStepsPreviousResults;

    /**
     * Collected results for test case
     * It's a simple list of results.
     */
    private List<ExecuteTestExtensionData.PreviousResult> testCasePreviousResults;

    /**
     * Number of test steps in test case
     */
    private final int numberOfTestSteps;

    /**
     * These options are passed to PreviousResult.isValid to filter the collected results.
     */
    private List<JSEnumOption> statusOptions;

    /**
     * The maximum number of records requested from getLastTestRecords, separate from
     * maxRecentItems.
     */
    private int testRecordsLimit;

    /**
     * Initializes collector
     */
    public PreviousTestResultsCollector(ExecuteTestExtensionData data, ITestManagementService service,
                                        IWorkItem testCase, int testRecordsLimit) {
        this.testRecordsLimit = testRecordsLimit;
        this.statusOptions = data.statusOptions;
        this.numberOfTestSteps = data.headTestStepsCount;
        this.testService = service;
        this.testCase = testCase;
        this.maxRecentItems = data.maxRecentItems;
    }

    public void assignResultIntoTestExtensionData(@NotNull ExecuteTestPanel executeTestPanel) {
        // Copies the list references, not their contents, into the panel, so it should be called
        // after execute.
        executeTestPanel.testStepsPreviousResults = testStepsPreviousResults;
        executeTestPanel.testCasePreviousResults = testCasePreviousResults;
    }

    @SneakyThrows
    public void execute() {
        // The read-only context is closed whether executeImpl returns or throws; @SneakyThrows
        // rethrows checked exceptions from close without declaring them.
        try (InternalROTxContext context = new InternalROTxContext()) {
            executeImpl();
        }
    }

    private void executeImpl() {
        testStepsPreviousResults = initTestStepsPreviousResults();
        testCasePreviousResults = new ArrayList<>();

        // A value of zero skips the service call but still leaves one empty list per step and an
        // empty test case list. Any negative value other than -1 also leaves every list empty,
        // because a size of at least -2 is always reached.
        if (maxRecentItems == 0) {
            return;
        }

        List<ITestRecord> lastTestRecords =
                testService.getLastTestRecords(testCase, testRecordsLimit);
        // Steps form the outer loop, so each step's list fills in record order; records with fewer
        // step results than the index are skipped.
        for (int testStepIndex = 0; testStepIndex < numberOfTestSteps; ++testStepIndex) {
            for (ITestRecord testRecord : lastTestRecords) {
                List<ITestStepResult> testStepResults = testRecord.getTestStepResults();
                if (testStepIndex >= testStepResults.size()) {
                    continue;
                }

                ITestStepResult stepResult = testStepResults.get(testStepIndex);
                List<ExecuteTestExtensionData.PreviousResult> previousResults = testStepsPreviousResults.get(testStepIndex);
                // The limit is checked before adding, so with maxRecentItems 2 and three distinct
                // valid results, the third record triggers the break; -1 never breaks.
                if (previousResults.size() >= maxRecentItems && maxRecentItems != -1) {
                    break;
                }

                Text comment = stepResult.getComment();
                ExecuteTestExtensionData.PreviousResult newPreviousResult = new ExecuteTestExtensionData.PreviousResult(
                        getVerdict(stepResult),
                        comment == null ? null : comment.convertToPlainText().getContent(),
                        comment == null ? null : comment.convertToHTML().getContent());
                // Results that equal one already kept, or that fail isValid, are dropped without
                // counting toward the limit.
                if (newPreviousResult.isValid(statusOptions) && !previousResults.contains(newPreviousResult)) {
                    previousResults.add(newPreviousResult);
                }
            }
        }

        // Test case results carry no verdict, only the comment, and their HTML form is produced
        // from the plain text, unlike step comments, which are converted directly.
        for (ITestRecord testRecord : lastTestRecords) {
            Text comment = testRecord.getComment();
            ExecuteTestExtensionData.PreviousResult newPreviousResult =
                    new ExecuteTestExtensionData.PreviousResult(
                            null,
                            comment == null ? null : comment.convertToPlainText().getContent(),
                            comment == null ? null : comment.convertToPlainText().convertToHTML().getContent());

            // Here the limit check comes after the result is built, but the outcome matches the
            // step loop: at most maxRecentItems entries unless the limit is -1.
            if (testCasePreviousResults.size() >= maxRecentItems && maxRecentItems != -1) {
                break;
            }

            if (newPreviousResult.isValid(statusOptions) && !testCasePreviousResults.contains(newPreviousResult)) {
                testCasePreviousResults.add(newPreviousResult);
            }
        }
    }

    /**
     * Initializes testStepsPreviousResults. Create empty list for each test step
     */
    @NotNull
    private List<List<ExecuteTestExtensionData.PreviousResult>> initTestStepsPreviousResults() {
        List<List<ExecuteTestExtensionData.PreviousResult>> result =
                new ArrayList<>();
        for (int i = 0; i < numberOfTestSteps; ++i) {
            result.add(new ArrayList<ExecuteTestExtensionData.PreviousResult>());
        }

        return result;
    }

    @Nullable
    private String getVerdict(ITestStepResult stepResult) {
        // The verdict is the id of the step's result enum, or null when no result was set.
        return stepResult.getResult() != null ? stepResult.getResult().getId() : null;
    }

    /**
     * @return see description of testStepsPreviousResults
     */
    @NotNull
    public List<List<ExecuteTestExtensionData.PreviousResult>> getTestStepsPreviousResults() {
        return testStepsPreviousResults;
    }

    /**
     * @return see description of testCasePreviousResults
     */
    @NotNull
    public List<ExecuteTestExtensionData.PreviousResult> getTestCasePreviousResults() {
        return testCasePreviousResults;
    }
}
