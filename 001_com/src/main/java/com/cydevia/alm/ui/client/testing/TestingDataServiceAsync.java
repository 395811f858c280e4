/*
 * Callback form of TestingDataService that GWT client code calls: each method takes the service
 * method's arguments in the same order plus an AsyncCallback typed to its return value, and
 * returns at once. Primitive results arrive boxed, boolean as Boolean, and void results as Void.
 * The result or failure reaches the callback later, so follow-up work belongs inside it. The
 * method order here differs from the service's, which does not matter because GWT pairs methods by
 * name and argument types.
 */
package com.cydevia.alm.ui.client.testing;

import com.google.gwt.user.client.rpc.AsyncCallback;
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

public interface TestingDataServiceAsync {

    void getTestRunCreateData(IScope scope, String templateId, AsyncCallback<TestRunCreateData> callback);

    void createTestRun(String projectId, String spaceId, String templateId, boolean pickTestCases, boolean oneTestCasePerTestRun, IScope scope, AsyncCallback<String> callback);

    /**
     * The argument is named projectId here but is sent as the service's spaceId; GWT matches
     * arguments by position and type, not by name.
     */
    void getDefectOracle(String projectId, AsyncCallback<TestingConfigurationDefectOracle> callback);

    /**
     * baseUrl likewise fills the service's projectId argument.
     */
    void saveTestingConfiguration(String baseUrl, TestingConfigurationModel data, AsyncCallback<WikiResultData> callback);

    void renderTestRunRecords(String projectId, String itemId, String query, LazyLoadedTableData data, LazyLoadedTableData.Interval interval, AsyncCallback<LazyLoadedTableData> callback);

    void renderTestRunRecords(TestRecordsExtensionData extensionData, AsyncCallback<String> callback);

    /**
     * With a Void callback onSuccess receives null, so it only marks that the deletion finished.
     */
    void deleteTestRuns(Set<String> ids, AsyncCallback<Void> callback);

    void keepInHistory(@NotNull Set<String> ids, @NotNull AsyncCallback<String> callback);

    void canDeleteTestRuns(Set<String> ids, AsyncCallback<Boolean> callback);

    void canCreateTestRuns(String spaceId, AsyncCallback<Boolean> callback);

    void initializeImportTestsDialog(String projectId, String testRunId, AsyncCallback<ExcelTestsImportData> callback);

    /**
     * projectId here fills the service's projectNameSpace argument.
     */
    void getTestRunStatusEnums(String projectId, AsyncCallback<ArrayList<JSEnumOption>> callback);

    void startImport(String projectId, String testRunId, String typeId, IScope importedFile, String fileName, String excelSheet, String isCsvMode, String csvCharset, AsyncCallback<Void> callback);

    void isTestResultsImportRunning(String projectId, String recordId, AsyncCallback<Boolean> callback);

    void getTestRunLabel(String projectId, String testRunId, AsyncCallback<String> callback);

    void renderPerformanceTests(PerformanceTestsExtensionData data, AsyncCallback<String> callback);

    /**
     * projectId and reference carry no nullability annotation here, but the service declares that
     * both may be null.
     */
    void getPlanTestRunPanel(String projectId, TestRunReference reference, SaveRequest saveRequest, Set<String> testIds, AsyncCallback<TestRunPlanningDetails> callback);

    void startMigrationTestStepsJob(String projectId, String stepsListName, AsyncCallback<Void> callback);

    void isMigrationTestStepsJobRunning(String projectId, String stepsListName, AsyncCallback<Boolean> callback);

    void areTestStepsKeysConfigured(String projectId, AsyncCallback<Boolean> callback);

    /**
     * The callback receives the TestRunPermissions flags class declared inside TestingDataService.
     */
    void getTestRunPermissionsForForm(@NotNull Set<String> ids, @NotNull AsyncCallback<TestingDataService.TestRunPermissions> callback);
    void canAddTestParametersToLibrary(String id, AsyncCallback<Boolean> callback);

}
