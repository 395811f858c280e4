/*
 * Answers test run permission checks by delegating each one to the policy of the run's test
 * management service, on top of the generic workflow object permissions.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.server.api.model.workflow.ProxyWorkflowObjectPermissions;
import com.cydevia.alm.shared.api.model.tr.TestRunPermissions;
import com.cydevia.alm.tracker.model.ITestRun;

import org.jetbrains.annotations.NotNull;

public class ProxyTestRunPermissions extends ProxyWorkflowObjectPermissions<ITestRun> implements TestRunPermissions {

    public ProxyTestRunPermissions(@NotNull ITestRun object) {
        super(object);
    }

    @Override
    public boolean execute() {
        // Only this check passes the run itself to the policy, so its answer can depend on the
        // particular run.
        return object.getTestManagementService().getPolicy().canExecuteTestRun(object);
    }

    @Override
    public boolean importTestResultsFromXUnit() {
        // The policy is asked without the run, so every run reached through the same service gets
        // the same answer.
        return object.getTestManagementService().getPolicy().canImportTestResultsFromXUnit();
    }

    @Override
    public boolean executeTestsUsingExcel() {
        return object.getTestManagementService().getPolicy().canExecuteTestsUsingExcel();
    }

}
