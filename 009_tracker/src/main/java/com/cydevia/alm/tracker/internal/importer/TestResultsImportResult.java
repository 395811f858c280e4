/*
 * Extends the work item import result with a map from each test result option to its count of test
 * cases, stored and returned as given.
 */
package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.ITestResultsImportResult;
import com.cydevia.platform.persistence.IEnumOption;

import java.util.SortedMap;

public class TestResultsImportResult extends WorkItemImportResult implements ITestResultsImportResult {

    /**
     * Stays null until setTestCasesCountByResult is called, so callers of the getter must handle
     * null.
     */
    private SortedMap<IEnumOption, Integer> testCasesCountByResult = null;

    public TestResultsImportResult(IImportCommand.IImportResult.Status status, String message) {
        super(status, message);
    }

    @Override
    public SortedMap<IEnumOption, Integer> getTestCasesCountByResult() {
        return testCasesCountByResult;
    }

    public void setTestCasesCountByResult(SortedMap<IEnumOption, Integer> testCasesCountByResult) {
        this.testCasesCountByResult = testCasesCountByResult;
    }
}
