/*
 * Toolbar callback that adds test-run actions to the basic overview, properties and history
 * actions.
 */
package com.cydevia.alm.shared.rpe;

public interface RpeTestRunToolbarCallback extends RpeToolbarCallback {
    void showTestRunRecords();

    void selectTestCases();

    void executeTestRun();

    void saveTestRunAsTemplate();
}
