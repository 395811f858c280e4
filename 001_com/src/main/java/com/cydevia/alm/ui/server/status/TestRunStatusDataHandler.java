/*
 * Status handler for test runs: each call loads the run by project and id. It reports the run's
 * status, finished-on date, edit permission and whether workflow is enabled. Options are listed
 * only when workflow is off, limited to those available for the run's type. Switching sets the
 * status enum value, saves the run and returns its finished-on date.
 */
package com.cydevia.alm.ui.server.status;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.ui.shared.wiki.status.StatusData;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

public class TestRunStatusDataHandler implements IStatusDataHandler {

    private static IDataService dataService = (IDataService)PlatformContext.getPlatform().lookupService(IDataService.class);

    /**
     * Set by Guice through setTService during construction.
     */
    private ITestManagementInternalService testService;

    private final String targetId;
    private final String projectId;

    public TestRunStatusDataHandler(String targetId, String projectId) {
        this.targetId = targetId;
        this.projectId = projectId;

        // Must run in the constructor because both handler methods use testService at once.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    /**
     * The cast throws ClassCastException if the bound service does not implement the internal
     * interface.
     */
    @Inject
    public void setTService(ITestManagementService service)
    {
        this.testService = (ITestManagementInternalService)service;
    }

    @NotNull
    @Override
    public StatusData getStatusData() {
        ITestRun testRun = testService.getTestRun(projectId, targetId);
        boolean workflowEnabled = testService.getWorkflowConfigurator(testRun.getProject()).isWorkflowEnabled();
        boolean hasPermissions = dataService.getPersistencePolicy().canModifyInstance(testRun);

        ArrayList<JSEnumOption> statusOptions = null;
        // With workflow enabled, the options stay null.
        if (!workflowEnabled) {
            IEnumeration enumeration = testService.getTestRunStatusEnum(projectId);
            // Only options available for this run's type are offered.
            statusOptions = AbstractTransformer.transformEnumCollectionToJS(enumeration.getAvailableOptions(testRun.getType()));
        }
        JSEnumOption status = AbstractTransformer.transformEnumValueToJS(testRun.getStatus());
        Date finishedOn = testRun.getFinishedOn();
        // Unlike plans, the workflow flag here comes from the project's workflow configuration.
        return new StatusData(statusOptions, status, finishedOn, hasPermissions, workflowEnabled);
    }

    @Override
    public Date switchStatus(@NotNull String statusKey) {
        ITestRun testRun = testService.getTestRun(projectId, targetId);
        testRun.setEnumerationValue("status", statusKey);
        testRun.save();
        // Read after saving; it may be null, as the interface allows.
        return testRun.getFinishedOn();
    }

}
