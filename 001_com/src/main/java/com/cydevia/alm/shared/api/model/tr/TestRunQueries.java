/*
 * Query strings for a run's not-yet-executed test cases: overall, within a document, and as a
 * filter.
 */
package com.cydevia.alm.shared.api.model.tr;

import org.jetbrains.annotations.NotNull;

public interface TestRunQueries {

    @NotNull
    String notExecutedTestCases();

    @NotNull
    String notExecutedTestCasesInDocument();

    @NotNull
    String notExecutedTestCasesFilter();

}
