package com.cydevia.alm.shared.api.model.tr.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Fluent builder: set the iteration and result, then call execute to run the test.
 */
public interface TestExecutor {

    /**
     * Sets current iteration for testRecord
     */
    @NotNull
    TestExecutor iteration(int iteration);

    /**
     * One of context test result (verdict) ids.
     */
    @NotNull
    TestExecutor result(@NotNull String verdict);

    /**
     * Executes the test
     */
    void execute();
}
