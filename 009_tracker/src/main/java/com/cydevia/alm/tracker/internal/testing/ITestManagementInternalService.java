package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Additional (API) methods to implement a test management functionality within tracker.
 */
public interface ITestManagementInternalService extends ITestManagementService {

    /**
     * Called when test record was created. It sets additional properties and sets
     * proper defect templates based on setting in test run - where the record was created.
     *
     * @param defectTemplateFromTestRun defect template retrieved from test run used for adding a defect (if necessary)
     *        in case of failed execution when defect was not specified explicitly.
     */
    void processCreatedTestRecord(ITestRecord testRecord, IWorkItem templateFromWFAction, IWorkItem defectTemplateFromTestRun);

    /**
     * Retrieves configured defect template. Template could be configured either on personal level or on test run level.
     */
    @Nullable
    IWorkItem getDefectTemplateFromConfiguration(@NotNull ITestRun testRun, @Nullable IWorkItem testCase);

    /**
     * Copies values from the template work item.
     */
    void copyFromTemplate(IWorkItem sampleWi, IWorkItem template);

    /**
     * Called from execute action to prepare test records and create defects.
     *
     */
    void processExecuteTestWFAction(String type, ICallContext context, IArguments args);

    /**
     * Used for executing tests.
     */
    boolean executeTestCase(ITestRun testRun, @Nullable String result, IUser createdBy, Date createdOn, Float duration, IWorkItem testCase,
            int rowOffset, ITestCaseResultData resultData, IWorkItem templateFromWFAction, boolean createDefects, IWorkItem templateFromTestRun,
            @Nullable List<IParameterStruct> parameters);

    /**
     * Create data object for test case result.
     *
     * @param comment null for result without comment
     */
    @NotNull
    ITestCaseResultData createTestCaseResultData(String resultId, Text comment, @NotNull List<ITestCaseResultData.AttachmentData> attachments);

    /**
     * Entry point for job processing which migrates old test steps to JSON format. After migration executions states
     * from old test records are processed and transferred to steps results.
     */
    IJob startMigrationTestStepsJob(String projectId, String testRunId) throws GenericJobException;

    /**
     * Stores the given wiki text as the content of the test run's wiki field; the counterpart of
     * getWikiContentForTestRun, which reads it back from wherever the data is kept.
     */
    void updateWikiContentForTestRun(ITestRun testRun, Text wikiText);

    /**
     * Returns wiki or importer content for wiki field (depends where data is stored)
     */
    Text getWikiContentForTestRun(ITestRun testRun);

    /**
     * Returns the workflow configurator for the given project.
     */
    @NotNull
    ITestRunWorkflowConfigurator getWorkflowConfigurator(@Nullable IProject project);

}
