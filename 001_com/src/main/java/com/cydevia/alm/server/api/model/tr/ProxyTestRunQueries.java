/*
 * Exposes query strings about a test run's not-yet-executed test cases. Each method first checks
 * that the shared transaction has not finished and then asks the internal run object to build the
 * string.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.shared.api.model.tr.TestRunQueries;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.internal.model.IWorkItemsQuery;

import org.jetbrains.annotations.NotNull;

public class ProxyTestRunQueries implements TestRunQueries {
    @NotNull
    private final ITestRunInternal testRun;
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    ProxyTestRunQueries(@NotNull ITestRunInternal testRun, @NotNull InternalReadOnlyTransaction transaction) {
        this.testRun = testRun;
        this.transaction = transaction;
    }

    @NotNull
    @Override
    public String notExecutedTestCases() {
        // Calling this after the transaction has finished fails here, before the run is asked for
        // anything.
        transaction.checkNotFinished();
        return testRun.createQueryForNotExecutedTestCases();
    }

    @NotNull
    @Override
    public String notExecutedTestCasesInDocument() {
        transaction.checkNotFinished();
        // Unlike the method above, this one asks the run for its filter rather than its query.
        return testRun.createFilterForNotExecutedTestCases();
    }

    @NotNull
    @Override
    public String notExecutedTestCasesFilter() {
        transaction.checkNotFinished();
        // Here the run builds a full work items query, and only that query's filter string is
        // returned.
        IWorkItemsQuery query = testRun.createQueryForTestCaseExecution();
        return query.getFilter();
    }
}
