/*
 * Booleans, reached through TestRun.can, saying whether test-run actions such as execution and
 * xUnit import are allowed.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.workflow.WorkflowObjectPermissions;

public interface TestRunPermissions extends WorkflowObjectPermissions {

    boolean execute();

    boolean importTestResultsFromXUnit();

    boolean executeTestsUsingExcel();

}
