/*
 * Narrows the field modify permission for test runs: the status field of a template run cannot be
 * modified while the project's workflow is enabled. In every other case the decision is left to
 * ProxyFieldPermissions.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.server.api.model.fields.ProxyField;
import com.cydevia.alm.server.api.model.fields.ProxyFieldPermissions;
import com.cydevia.alm.shared.api.model.tr.TestRunFieldsEnum;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.ITestRun;

import org.jetbrains.annotations.NotNull;

public class ProxyTestRunFieldPermissions extends ProxyFieldPermissions {
    
    @NotNull
    private final ITestRun testRun;
    @NotNull
    private final ITestManagementInternalService testManagementService;
    
    public ProxyTestRunFieldPermissions(@NotNull ITestRun testRun, @NotNull ProxyField field) {
        super(field);
        this.testRun = testRun;
        // Cast once at construction; assumes the run's service implements
        // ITestManagementInternalService.
        testManagementService = (ITestManagementInternalService) testRun.getTestManagementService();
    }
    
    @Override
    public boolean modify() {
        // The field id is tested first, so for fields other than status no workflow configurator
        // is fetched.
        if (TestRunFieldsEnum.status.name().equals(field.id())
                && testManagementService.getWorkflowConfigurator(testRun.getProject()).isWorkflowEnabled() 
                && testRun.isTemplate()) {
            return false;
        }
        return super.modify();
    }
    
}
