/*
 * Answers test management permission questions for the current user. Most checks only ask the
 * license manager whether a feature is available. Executing a specific test run also requires that
 * the run is not a template, that the user can read it and holds the execute permission in its
 * context, and that the user may create and modify work items in the project that receives
 * defects. checkCanExecuteTestRun turns a negative answer into a PermissionDeniedException with a
 * localized message.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITestManagementPolicy;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.internal.ExecuteTestRunPermission;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Default implementation of policy classes. Used for testing permissions.
 *
 */
public class TestManagementPolicy implements ITestManagementPolicy {
    private final ITrackerService trackerService;
    private final ISecurityService securityService;
    private IPersistencePolicy persistencePolicy;
    private LicenseSecurityManager licenseManager;

    /**
     * Collaborators are obtained once, from the tracker's data service and the global license
     * manager.
     */
    public TestManagementPolicy(ITrackerService trackerService) {
        this.trackerService = trackerService;
        IDataService dataService = trackerService.getDataService();
        this.securityService = dataService.getSecurityService();
        this.persistencePolicy = dataService.getPersistencePolicy();
        this.licenseManager = LicenseSecurityManager.getLicenseManager();
    }

    @Override
    public boolean canUseTestManagement() {
        return licenseManager.isFeatureAvailableForCurrentUser(FeatureEnum.TestRunsReadAccess);
    }

    @Override
    public boolean canModifyTestRuns() {
        return licenseManager.isFeatureAvailableForCurrentUser(FeatureEnum.TestRunsWriteAccess);
    }

    @Override
    public boolean canExecuteTestsUsingExcel() {
        return licenseManager.isFeatureAvailableForCurrentUser(FeatureEnum.TestRunsExecutionExcel);
    }

    @Override
    public boolean canImportTestResultsFromXUnit() {
        return licenseManager.isFeatureAvailableForCurrentUser(FeatureEnum.TestRunsExecutionXUnit);
    }

    @Override
    public boolean canUseAdministration() {
        return licenseManager.isFeatureAvailableForCurrentUser(FeatureEnum.TestingAdministration);
    }

    @Override
    public void checkCanExecuteTestRun(ITestRun testRun) {
        // A null run passes without any check. Otherwise the exception names the current user, the
        // execute permission and the run's context.
        if (testRun != null && !canExecuteTestRun(testRun)) {
            String currentUser = securityService.getCurrentUser();
            final String message = getCannotExecuteTestRunMessage(testRun);

            throw new PermissionDeniedException(currentUser, new ExecuteTestRunPermission(), testRun.getContextId(), message);
        }
    }

    /**
     * The message depends only on whether the run is a template, not on which check failed.
     */
    private String getCannotExecuteTestRunMessage(ITestRun testRun) {
        String testRunId = testRun.getId();
        if (testRun.isTemplate()) {
            return Localization.getString("permission.denied.executeTestRun.template", new String[]{testRunId});
        }
        return Localization.getString("permission.denied.executeTestRun", new String[]{testRunId});
    }

    /**
     * Returns null when the run can be executed, otherwise the same message that
     * checkCanExecuteTestRun would put in its exception.
     */
    @Override
    public String getCannotExecuteTestRunReason(ITestRun testRun) {
        if (!canExecuteTestRun(testRun)) {
            return getCannotExecuteTestRunMessage(testRun);
        }
        return null;
    }

    @Override
    public boolean canExecuteTestRun(ITestRun testRun) {
        // Checks short-circuit in this order, so the license and template tests run before the
        // permission lookups and before the defects project is resolved.
        return canExecuteTestRuns()
                && !testRun.isTemplate()
                && hasReadPermission(testRun)
                && hasExecutePermission(testRun)
                && canCreateAndModifyTestDefects(testRun);
    }

    @Override
    public boolean canExecuteTestRuns() {
        // Execution needs both the read-access feature and the execution feature.
        return canUseTestManagement()
                && licenseManager.isFeatureAvailableForCurrentUser(FeatureEnum.TestRunsExecution);
    }

    private boolean hasReadPermission(ITestRun testRun) {
        return persistencePolicy.canReadInstance(testRun);
    }

    private boolean hasExecutePermission(ITestRun testRun) {
        return this.securityService.hasPermission(new ExecuteTestRunPermission(), testRun.getContextId());
    }

    /**
     * Executing can create defects, so both create and modify rights are required in the defects
     * project's context.
     */
    private boolean canCreateAndModifyTestDefects(ITestRun testRun) {
        ITrackerPolicy trackerPolicy = trackerService.getTrackerPolicy();
        IProject defectsProject = getDefectsProject(testRun);
        IContextId contextId = defectsProject.getContextId();
        return trackerPolicy.canCreateWorkItems(contextId) && trackerPolicy.canModifyWorkItems(contextId);
    }

    /**
     * A defects project configured for the run's project takes precedence; without one, defects go
     * to the run's own project.
     */
    private IProject getDefectsProject(ITestRun testRun) {
        String defectsProjectId = getTestsConfiguration(testRun).getDefectsProject();

        return defectsProjectId != null ? trackerService.getTrackerProject(defectsProjectId) : testRun.getProject();
    }

    private TestsConfiguration getTestsConfiguration(ITestRun testRun) {
        ITestManagementService service = testRun.getTestManagementService();
        TestsConfiguration testsConfiguration = service.getConfiguration(testRun.getProject().getId());
        return testsConfiguration;
    }

    @Override
    public boolean canUseTestParametersInTestSteps() {
        return licenseManager.isFeatureAvailableForCurrentUser(FeatureEnum.TestParametersInTestSteps);
    }

    @Override
    public boolean canUseTestParametersInTestRuns() {
        return licenseManager.isFeatureAvailableForCurrentUser(FeatureEnum.TestParametersInTestRuns);
    }

}
