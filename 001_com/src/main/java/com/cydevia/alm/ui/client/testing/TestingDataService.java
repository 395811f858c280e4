/*
 * Declares the server calls the GWT client makes for test runs: creating, labelling, listing and
 * deleting them, checking what the user may do with them, importing test results, rendering
 * records and performance tests, planning runs, migrating test steps and saving testing
 * configuration. GWT RPC binds the interface to the relative servlet path in its annotation.
 * Client code reaches it through TestingDataServiceAsync, whose methods take the same arguments
 * plus a callback. Result import and step migration each have a void start call and a separate
 * boolean call that asks whether that job is running.
 */
package com.cydevia.alm.ui.client.testing;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.tracker.sidebar.testrun.planning.SaveRequest;
import com.cydevia.alm.shared.tracker.sidebar.testrun.planning.TestRunPlanningDetails;
import com.cydevia.alm.tracker.web.js.internal.forms.ExcelTestsImportData;
import com.cydevia.alm.ui.client.forms.extensions.PerformanceTestsExtensionData;
import com.cydevia.alm.ui.client.forms.extensions.TestRecordsExtensionData;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;
import com.cydevia.alm.ui.shared.tracker.TestRunCreateData;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.testing.TestingConfigurationDefectOracle;
import com.cydevia.alm.ui.shared.wiki.testing.TestingConfigurationModel;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("TestingDataService")
public interface TestingDataService extends RemoteService {

    TestRunCreateData getTestRunCreateData(IScope scope, String templateId);

    String createTestRun(String projectId, String spaceId, String templateId, boolean pickTestCases, boolean oneTestCasePerTestRun, IScope scope);

    TestingConfigurationDefectOracle getDefectOracle(String spaceId);

    WikiResultData saveTestingConfiguration(String projectId, TestingConfigurationModel data);

    /**
     * The name is overloaded: this form takes the current table data and a row interval and
     * returns table data, while the next form takes extension data and returns a String.
     */
    LazyLoadedTableData renderTestRunRecords(String projectId, String itemId, String query, LazyLoadedTableData data, LazyLoadedTableData.Interval tableInterval);

    String renderTestRunRecords(TestRecordsExtensionData extensionData);

    ArrayList<JSEnumOption> getTestRunStatusEnums(String projectNameSpace);

    void deleteTestRuns(Set<String> testRunIds);

    boolean canDeleteTestRuns(Set<String> ids);

    boolean canCreateTestRuns(String spaceId);

    ExcelTestsImportData initializeImportTestsDialog(String projectId, String testRunId);

    void startImport(String projectId, String testRunId, String typeId, IScope importedFile, String fileName, String excelSheet, String isCsvMode, String csvCharset);

    boolean isTestResultsImportRunning(String projectId, String recordId);

    String renderPerformanceTests(PerformanceTestsExtensionData data);

    String getTestRunLabel(String projectId, String testRunId);

    /**
     * Both the project id and the run reference are declared nullable, so callers may plan without
     * either; the save request and test id set carry no annotation.
     */
    TestRunPlanningDetails getPlanTestRunPanel(@Nullable String projectId, @Nullable TestRunReference reference, SaveRequest request, Set<String> testIds);

    void startMigrationTestStepsJob(String projectId, String stepsListName);

    boolean isMigrationTestStepsJobRunning(String projectId, String stepsListName);

    boolean areTestStepsKeysConfigured(String projectId);

    /**
     * Returns both permission answers in one serializable object so the form needs a single call;
     * a flag the server leaves unset stays false, Java's default for a boolean field.
     */
    public static class TestRunPermissions implements IsSerializable {
        public boolean canModify;
        public boolean canDelete;
    }

    @Nullable
    String keepInHistory(@NotNull Set<String> ids);

    TestRunPermissions getTestRunPermissionsForForm(@NotNull Set<String> ids);
    boolean canAddTestParametersToLibrary(@Nullable String id);

}
