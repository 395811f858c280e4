package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.ITestRun;

/**
 * Allows checking required ALM privileges regarding test management.
 */
public interface ITestManagementPolicy {

    /**
     * Checks if current ALM user can use test management feature.
     * 
     * @return {@code true} if current ALM user can use test management feature, {@code false} otherwise
     */
    boolean canUseTestManagement();

    /**
     * Checks if current ALM user can modify existing test runs.
     * 
     * @return {@code true} if current ALM user can modify existing test runs, {@code false} otherwise
     */
    boolean canModifyTestRuns();

    /**
     * Checks if current ALM user can execute tests using Excel.
     * 
     * @return {@code true} if current ALM user can execute tests using Excel, {@code false} otherwise
     */
    boolean canExecuteTestsUsingExcel();

    /**
     * Checks if current ALM user can import test results into test runs using xUnit format.
     * 
     * @return {@code true} if current ALM user can import test results into test runs using xUnit format,
     *         {@code false} otherwise
     */
    boolean canImportTestResultsFromXUnit();

    /**
     * Checks if a test run may be executed due to restrictions defined in configuration.
     * 
     * @param testRun
     *            the test run being checked
     * @return {@code true} if a test run may be executed due to restrictions defined in configuration, {@code false} otherwise
     */
    boolean canExecuteTestRun(ITestRun testRun);

    /**
     * Checks if a test run may be executed due to restrictions defined in configuration. If not, an exception is thrown.
     * 
     * @param testRun
     *            the test run being checked
     * @see #canExecuteTestRun(ITestRun testRun)
     */
    void checkCanExecuteTestRun(ITestRun testRun);

    /**
     * If a test run may be executed returns empty string. If not, returns the reason why it may not be executed.
     * 
     * @param testRun
     *            the test run being checked
     * @return the reason why the test run may not be executed (based on restrictions defined in configuration)
     */
    String getCannotExecuteTestRunReason(ITestRun testRun);

    /**
     * Checks if current ALM user can use test management administration.
     * 
     * @return {@code true} if current ALM user can use test management administration,
     *         {@code false} otherwise
     */
    boolean canUseAdministration();

    /**
     * Checks if current ALM user can execute test runs.
     * 
     * @return {@code true} if current ALM user can execute tests, {@code false} otherwise.
     */
    boolean canExecuteTestRuns();

    /**
     * Checks if current ALM user can use Test Parameters Management in Test Steps.
     * 
     * @return {@code true} if current ALM user can use Test Parameters Management, {@code false} otherwise.
     */
    boolean canUseTestParametersInTestSteps();

    /**
     * Checks if current ALM user can use Test Parameters Management in Test Run.
     * 
     * @return {@code true} if current ALM user can use Test Parameters Management, {@code false} otherwise.
     */
    boolean canUseTestParametersInTestRuns();

}
