package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service for test cases, test runs, test records, test steps and test configuration.
 */
public interface ITestManagementService {

    /**
     * Name of a property that turns off lightweight test runs; deprecated together with
     * getLightweightTestRun.
     */
    @Deprecated
    public static final String DO_NOT_USE_LIGHTWEIGHT_TESTRUN = "com.cydevia.doNotUseLightWeightTestrun";

    /**
     * Creates or finds test case in the project.
     *
     * @param projectId
     *            required
     * @param title
     *            required
     * @param definedTemplate
     *            can be <code>null</code>
     * @return work item with this title or newly created one
     */
    IWorkItem createOrFindTestCaseWorkItem(String projectId, String title, IWorkItem definedTemplate);

    /**
     * @param workItem
     * @return <code>true</code> if test case is automated
     */
    boolean isAutomatedTestCase(IWorkItem workItem);

    /**
     * Creates a processor for test result files that is bound to the given test run id and user
     * id.
     */
    ITestsFileProcessor createTestsFileProcessor(String testRun, String userId);

    /**
     * Looks up a test run by project id and run id; note the argument order is the reverse of the
     * three-argument overload.
     */
    ITestRun getTestRun(String projectId, String testRunId);

    /**
     * Returns testrun with given {@code id} in specified {@code project} for the {@code historyId}.
     * 
     * @param id test run ID.
     * @param project {@code projectId} where the test run should be found.
     * @param historyId historyId in which queried object was saved, can be passed a revision.
     * @return test run with given {@code id} in specified {@code project}
     */
    @NotNull
    public ITestRun getTestRun(@NotNull String id, @NotNull String project, @Nullable String historyId);

    /**
     * Deprecated way of getting a reduced test run; getTestRun returns the full object.
     */
    @Deprecated
    ITestRun getLightweightTestRun(String projectId, String testRunId);

    /**
     * Creates new fully featured test run.
     *
     * @param projectId
     *            in which project should be test run created
     * @param testRunTemplateId
     *            template of the test run
     * @param testRunId
     *            can be null (then generated automatically)
     * @return newly created test run
     * @see #getTestRun(String, String)
     */
    @NotNull
    ITestRun createTestRun(@NotNull String projectId, @NotNull String testRunTemplateId, @Nullable String testRunId);

    /**
     * 
     * @param projectId
     * @param testRunTemplateId
     * @param testRunId
     * @param createTestRecords
     *            whether test records should be created immediately
     * @return newly created test run
     */
    @NotNull
    ITestRun createTestRun(@NotNull String projectId, @NotNull String testRunTemplateId, @Nullable String testRunId, boolean createTestRecords);

    /**
     * Searches testruns for the given parameters.
     *
     * @param query
     * @param sortBy
     * @param maxResults
     * @return the collection of test runs that matched
     */
    List<ITestRun> searchTestRuns(String query, String sortBy, int maxResults);

    /**
     * Searches for a test run's templates
     *
     * @param query
     * @param sortBy
     * @param maxResults
     * @return the collection of templates matching the given criteria
     * @see #searchTestRuns(String, String, int)
     */
    List<ITestRun> searchTestRunTemplates(String query, String sortBy, int maxResults);

    /**
     * Returns test records that match given parameters.
     * 
     * @param query
     * @param sortBy
     * @param maxResults
     * @return test records that match given parameters
     */
    @Deprecated
    List<ITestRecord> searchTestRecords(String query, String sortBy, int maxResults);

    /**
     * Returns at most maxResults of the most recent test records for the given test case.
     */
    List<ITestRecord> getLastTestRecords(IWorkItem workItem, int maxResults);

    /**
     * Creates a job unit that is not yet configured; set its project, test run and input before
     * running it.
     */
    ITestResultsImportJobUnit createTestResultsImportJobUnit();

    /**
     * @param testRun
     * @return running job unit for this test run
     */
    ITestResultsImportJobUnit getRunningTestResultsImportJobUnit(ITestRun testRun);

    /**
     * @return <code>true</code> if test configuration is defined for the project
     */
    boolean isConfigurationDefined(@Nullable String project);

    /**
     * Returns tests configuration.
     * 
     * @param projectId
     */
    @NotNull
    TestsConfiguration getConfiguration(@Nullable String projectId);

    /**
     * Saves tests configuration.
     * 
     * @param projectId
     *            where test configuration will be saved
     */
    void saveConfiguration(@Nullable String projectId, @Nullable TestsConfiguration configuration);

    /**
     * Testrun configuration for template itself
     * 
     * @param projectId
     * @param id
     */
    @NotNull
    TestRunsConfiguration getTestRunsConfiguration(@Nullable String projectId, @Nullable String id);

    /**
     * The four enumeration and link role getters below resolve per project id.
     */
    IEnumeration getTestRecordResultEnum(String project);

    IEnumeration getTestRunTypeEnum(String project);

    IEnumeration getTestRunStatusEnum(String project);

    ILinkRoleOpt getConfiguredDefectToTestCaseLinkRole(String project);

    ITestManagementPolicy getPolicy();

    /**
     * Reads the test steps held in the test case's test steps custom field.
     */
    ITestSteps getTestSteps(final IWorkItem testCase);

    void setTestSteps(IWorkItem workItem, ITestSteps testSteps);

    ICustomField getTestStepsCustomField(IWorkItem workItem);

    /**
     * Get test steps custom field for selected project and selected type
     * 
     * @param projectId
     * @param typeId
     * @return test steps custom field or <code>null</code>
     */
    ICustomField getTestStepsCustomField(String projectId, String typeId);

    /**
     * Keys (columns) of test steps configured for the project.
     */
    List<ITestStepKeyOpt> getTestStepsKeys(String projectId);

    /**
     * Delete a collection of test runs
     * 
     * @param testRuns
     */
    void deleteTestRuns(@NotNull Collection<ITestRun> testRuns);

    /**
     * Provides access to a parameters dictionary for different scopes: global
     * or project libraries.
     * 
     * <p>
     * Usage example:<br>
     * {@code manager.testParametersLibrary().forProject("projectId").asList()}
     * 
     * @return parameter libraries selector
     */
    @NotNull
    IScopeSelector<IParametersLibrary> testParametersLibrary();

}
