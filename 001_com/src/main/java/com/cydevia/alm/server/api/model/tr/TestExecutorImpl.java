/*
 * Records one execution of a test case in a test run. Callers may set the iteration and must set
 * the result, both through chained calls that return this, and then call execute(). execute()
 * resolves the old-API test run and test case, builds result data with no comment or attachments,
 * and hands it all to the internal testing service. Both services can be injected through setters
 * or are looked up on first use.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.internal.TestExecutor;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.testing.ITestCaseResultData;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TestExecutorImpl implements TestExecutor {

    private @NotNull InternalReadOnlyTransaction transaction;
    private @NotNull TestRun testRun;
    private @NotNull WorkItemReference testCaseReference;
    /**
     * Stays 0 unless iteration() is called.
     */
    private int iteration;
    private ITestManagementService testingService;
    private IProjectService projectService;
    private String resultId;

    public TestExecutorImpl(@NotNull InternalReadOnlyTransaction transaction, @NotNull TestRun testRun, @NotNull WorkItemReference testCaseReference) {
        this.transaction = transaction;
        this.testRun = testRun;
        this.testCaseReference = testCaseReference;
    }

    public void setTestingService(@NotNull ITestManagementService testingService) {
        this.testingService = testingService;
    }

    /**
     * Lazy lookup on first use when no service was injected; the cast exposes
     * createTestCaseResultData and executeTestCase.
     */
    private @NotNull ITestManagementInternalService getTestingService() {
        if (testingService == null) {
            testingService = new TestManagementServiceAccessor().getTestingService();
        }
        return (ITestManagementInternalService) testingService;
    }

    public void setProjectService(@NotNull IProjectService projectService) {
        this.projectService = projectService;
    }

    private @NotNull IProjectService getProjectService() {
        if (projectService == null) {
            projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
        }
        return projectService;
    }

    @Override
    public @NotNull TestExecutor iteration(int iteration) {
        // Zero is accepted; for example iteration(-1) throws and leaves the earlier value in
        // place.
        if (iteration < 0) {
            throw new IllegalArgumentException("iteration is negative: " + iteration);
        }
        this.iteration = iteration;
        return this;
    }

    @Override
    public @NotNull TestExecutor result(@NotNull String resultId) {
        this.resultId = resultId;
        return this;
    }

    @Override
    public void execute() {
        // result() must be called before execute(); no default verdict is used.
        if (resultId == null) {
            throw new IllegalStateException("resultId is not set");
        }

        ITestRun oldTestRun = testRun.getOldApi();
        // No run revision or duration is given; the execution is stamped with the current user and
        // the current time.
        String testRunRevision = null;
        IUser executedBy = getProjectService().getCurrentUser();
        Date executed = new Date();
        Float duration = null;
        // The test case reference is resolved through this transaction's work items to get its
        // old-API object.
        IWorkItem oldTestCase = transaction.workItems().getBy().reference(testCaseReference).getOldApi();

        Text resultComment = null;
        List<ITestCaseResultData.AttachmentData> attachments = Collections.emptyList();
        ITestCaseResultData resultData = getTestingService().createTestCaseResultData(resultId, resultComment, attachments);

        // Passes the configured iteration and the result data; the other trailing arguments are
        // fixed as null, true, null and null.
        getTestingService().executeTestCase(oldTestRun, testRunRevision, executedBy, executed, duration, oldTestCase, iteration, resultData, null, true, null, null);
    }
}
