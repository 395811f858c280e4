/*
 * Chooses which test runs a test case can be executed in, for the execute-test form. Configure it
 * with the setters, then call execute() once, which runs the search and stores the list. Only
 * after that may isCurrentTestRunIncluded() and fillTestRuns() be called; otherwise they throw
 * IllegalStateException. The list starts with the current run if it is finished and viewable.
 * After that come unfinished, non-template runs, checked in order: the current run first, then
 * search hits sorted newest first. Only those that can be executed and contain the test case are
 * kept, up to the user limit.
 */
package com.cydevia.alm.ui.server.forms.extensions.executetest.impl;

import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRuns;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestExtensionData;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.IDataService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunCollector {

    @NotNull
    private IDataService dataService;
    @NotNull
    private IWorkItem testCase;
    @NotNull
    private ReadOnlyTransaction transaction;

    /**
     * Run the form was opened with; may be null, and is checked before the search results.
     */
    @Nullable
    private ITestRunInternal currentTestRun;
    @Nullable
    private String userTestRunQuery;

    @NotNull
    private static final Logger log = Logger.getLogger(TestRunCollector.class);

    /**
     * Stays null until execute(), which is how the other methods tell whether the search has run.
     */
    private List<ITestRunInternal> testRuns;

    /**
     * Maximum number of entries in the result, counted including a finished current run.
     */
    private int userTestRunLimit;

    public TestRunCollector(@NotNull IWorkItem testCase, @NotNull ReadOnlyTransaction transaction) {
        this.transaction = transaction;
        this.testCase = testCase;
        this.dataService = testCase.getDataSvc();
    }

    public void setCurrentTestRun(@Nullable ITestRun currentTestRun) {
        this.currentTestRun = (ITestRunInternal) currentTestRun;
    }

    public void setUserTestRunQuery(@NotNull String userTestRunQuery) {
        this.userTestRunQuery = userTestRunQuery;
    }

    public void setUserTestRunLimit(int userTestRunLimit) {
        this.userTestRunLimit = userTestRunLimit;
    }

    /**
     * A second call throws, so the collected list never changes after the first run.
     */
    public void execute() {
        if (testRuns != null) {
            throw new IllegalStateException("already executed");
        }
        testRuns = collectTestRuns();
    }

    public boolean isCurrentTestRunIncluded() {
        checkExecuted();
        if (currentTestRun != null && testRuns.contains(currentTestRun)) {
            return true;
        }
        return false;
    }

    public void fillTestRuns(@NotNull ExecuteTestExtensionData data) {
        checkExecuted();
        // When there is no current run, or it was filtered out, a "not selected" entry goes first
        // in the client list.
        if (!testRuns.contains(currentTestRun)) {
            data.testRuns.add(ExecuteTestExtensionData.TestRunStructure.getNotSelectedTestRun());
        }
        TestRuns testRunsSelector = transaction.testRuns();
        for (ITestRunInternal testRun : testRuns) {
        	// Each old-API run is looked up as a new-API TestRun in the shared transaction before
        	// it is turned into its client structure.
        	TestRun newTestRun = (TestRun) testRunsSelector.getBy().oldApiObject(testRun);
            ExecuteTestExtensionData.TestRunStructure testRunStructure = ExecuteTestExtensionData.TestRunStructure.getTestRunStructure(newTestRun, transaction);
            data.testRuns.add(testRunStructure);
        }
    }

    private void checkExecuted() {
        if (testRuns == null) {
            throw new IllegalStateException("not executed yet");
        }
    }

    @NotNull
    private List<ITestRunInternal> collectTestRuns() {
        // The LinkedHashSet keeps insertion order and drops duplicates. An unfinished current run
        // that the search also returns is therefore checked only once, and before the search hits.
        Set<ITestRunInternal> testRuns = new LinkedHashSet<>();
        List<ITestRunInternal> result = new ArrayList<>();
        if (currentTestRun != null) {
            if (isFinishedAndViewable(currentTestRun)) {
                result.add(currentTestRun);
            } else {
                testRuns.add(currentTestRun);
            }
        }
        String testRunsQuery = createTestRunQuery();
        String sort = "~created";
        // The configured overall limit caps the search itself; userTestRunLimit is applied
        // afterwards to the runs that pass the checks.
        int overallTestRunSearchLimit = Configuration.getInstance().ui().testExecutionTestRunSearchLimit();
        testRuns.addAll(testCase.getDataSvc().searchInstances("TestRun", testRunsQuery, sort, overallTestRunSearchLimit));
        for (ITestRunInternal testRun : testRuns) {
            if (canBeExecuted(testRun)) { 
                result.add(testRun);
            }
            // The loop stops when the result size reaches exactly the limit. With a limit of 3 and
            // a finished current run already added, two executable search hits end the loop.
            if (result.size() == userTestRunLimit) {
                break;
            }
        }
        return result;
    }

    private boolean canBeExecuted(@NotNull ITestRunInternal testRun) {
        try {
            if (testRun.canExecute() && isTestCasePartOfTestRun(testRun)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            log.error("Failed to check if testcase " + testCase.getId() + " can be executed in test run " + testRun.getId(), e);
            return false;
        }
    }

    private boolean isFinishedAndViewable(@NotNull ITestRunInternal testRun) {
        try {
            // A current run is listed as viewable only if it resolves, has finished, holds at
            // least one record for this test case and is not a template.
            if (!testRun.isUnresolvable() && testRun.getFinishedOn() != null && !testRun.getAllRecordsForTestCase(testCase).isEmpty() && !testRun.isTemplate()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            log.error("Failed to check if testcase " + testCase.getId() + " can be viewed in test run " + testRun.getId(), e);
            return false;
        }
    }

    @NotNull
    private String createTestRunQuery() {
        String testRunsQuery = "(" +
                "project.id:" + testCase.getProjectId() +
                " OR projectSpan:" + testCase.getProjectId() +
                " OR records.testCase.id:" + testCase.getProjectId() +
                "/" + testCase.getId() +
                ")" +
                " AND NOT HAS_VALUE:" + "finishedOn" +
                " AND NOT " + "isTemplate" + ":true";
        if (!ObjectUtils.emptyString(userTestRunQuery)) {
            testRunsQuery += " AND (" + userTestRunQuery + ")";
        }
        return testRunsQuery;
    }

    /**
     * The checks are ordered from cheapest to most expensive. First come existing records for the
     * test case, then, for manual selection, whether the run's project span holds the test case's
     * project. Last, the run's own test-case query is searched for the test case.
     */
    private boolean isTestCasePartOfTestRun(@NotNull ITestRun testRun) {
        if (!testRun.getAllRecordsForTestCase(testCase).isEmpty()) {
            return true;
        }
        if (testRun.getSelectTestCasesBy().getId().equals("manualSelection")) {
            return ((ITestRunInternal) testRun).getProjectIdsFromSpan().contains(testCase.getProjectId());
        }
        String testCaseRevision = testCase.getRevision();
        if (testCaseRevision != null) {
            testCase = (IWorkItem) dataService.getVersionedInstance(testCase.getUri(), null);
        }
        String query = testRun.createQueryForAllTestCases();
        return dataService.searchInstances("WorkItem", query, "~created").contains(testCase);
    }

}
