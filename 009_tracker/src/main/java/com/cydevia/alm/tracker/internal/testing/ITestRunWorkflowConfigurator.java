package com.cydevia.alm.tracker.internal.testing;

/**
 * Interface to work with property in page.
 */
public interface ITestRunWorkflowConfigurator {
    /**
     * Returns true if workflow is enabled so there are actions available after setup workflow
     */
    boolean isWorkflowEnabled();

    /**
     * Is true if states could be configured if there is no workflow enabled. Used e.g in excel-importer
     */
    boolean allowStandaloneTestRunStatusesConfiguration();

    /**
     * Returns true when workflow (with states) was enabled
     */
    boolean allowWorkflowConfiguration();

    /**
     * Adds workflow to allowed workflows for test run.
     */
    void setupWorkflow();

}
