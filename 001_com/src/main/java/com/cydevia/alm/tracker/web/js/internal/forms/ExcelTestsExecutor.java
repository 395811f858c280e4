/*
 * Starts an Excel test export on the server, polls it until it ends, then downloads the file or
 * offers the job log; it also opens the dialog for importing test results. exportTests builds a
 * tree query and a test run parameter, shows a progress window, starts the export and passes the
 * returned export id to watchRunningExport. watchRunningExport reschedules itself through a JS
 * timeout until the server reports the export finished. importTestResults first fetches the retest
 * and signature flags from the testing service, then opens the import dialog, whose close callback
 * publishes a test run change message.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExport;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSExportParameter;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter.JSTreeExportConfiguration;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.ImportExportDataService;
import com.cydevia.alm.ui.client.tracker.ImportExportDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.InternalScopeFactory;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcelTestsExecutor {

    /**
     * Exporter id sent with every startExport call to choose the Excel tests exporter.
     */
    public static final String EXPORTER_ID = "xlsxTests";

    private static final String PARAM_TESTRUN = "testrun";

    /**
     * Both service proxies are created once per class and shared by every call.
     */
    private static final ImportExportDataServiceAsync importExportService = CydeviaRPCRB.setTo(GWT.create(ImportExportDataService.class));
    private static final TestingDataServiceAsync testingService = CydeviaRPCRB.setTo(GWT.create(TestingDataService.class));

    @SuppressWarnings("unused")
    public static void exportTests(@NotNull String projectId, @NotNull String testRunId, @NotNull String query, @Nullable String sort, @Nullable String documentSpaceAndName, @Nullable String template, @NotNull final String fileName) {

        IScope scope = InternalScopeFactory.byProjectIdAndDocumentPath(projectId, documentSpaceAndName);

        WITreeQuery filter = new WITreeQuery();
        // A document path switches the export from a flat query to the module structure, and the
        // sort order is then dropped; flat and moduleStructure are always opposite.
        filter.flat = documentSpaceAndName == null;
        filter.query = query;
        filter.queryWithoutType = query;
        filter.moduleStructure = documentSpaceAndName != null;
        filter.sorting = documentSpaceAndName == null ? sort : null;

        Map<String, JSExportParameter> params = new LinkedHashMap<String, JSExportParameter>();
        // The test run id is the only exporter parameter, stored under the key "testrun".
        params.put(PARAM_TESTRUN, new JSExportParameter(PARAM_TESTRUN, null, null, testRunId));

        JSTreeExportConfiguration config = new JSTreeExportConfiguration(filter, null, null, template, params);
        config.setHasStandaloneFilterQuery(documentSpaceAndName == null);

        final ProgressWindow progressWindow = new ProgressWindow();
        Workbench.registerWorkbenchChild(progressWindow);
        // The same progress window stays open across all polls and is closed only once the export
        // reports finished.
        progressWindow.startProgress();

        importExportService.startExport(EXPORTER_ID, config, scope, new RPCCallback<JSExport>() {

            @Override
            public void callback(JSExport data) {
                // Polling starts with zero elapsed seconds.
                watchRunningExport(data.getId(), fileName, progressWindow, 0);
            }
        });
    }

    /**
     * seconds is the sum of the delays scheduled so far, not measured time; each call makes one
     * getExport request and schedules at most one further call.
     */
    static void watchRunningExport(final String exportId, final String fileName, final ProgressWindow progressWindow, final int seconds) {
        importExportService.getExport(exportId, new RPCCallback<JSExport>() {

            @Override
            public void callback(JSExport data) {
                if (data.isFinished()) {
                    progressWindow.close();
                    if (data.isSuccessful()) {
                        handleExportFinished(data, fileName);
                    } else {
                        handleExportFailed(data);
                    }
                } else {
                    // poll less often the longer the export runs
                    int timeout = seconds < 10 ? 2 : (seconds < 60 ? 5 : 10);
                    JSContext.setJSTimeout(new IJSCallback() {

                        @Override
                        public void callBack() {
                            // There is no limit on polls; this repeats as long as the export is
                            // unfinished.
                            watchRunningExport(exportId, fileName, progressWindow, seconds + timeout);
                        }
                    }, timeout * 1000);
                }
            }
        });
    }

    protected static void handleExportFinished(JSExport data, String fileName) {
        // The download opens in the current window, with the file name in the path and the export
        // id as the query parameter.
        JSUtil.openInWindow("/cydevia/export/" + fileName + "?id=" + data.getId(), "_self", null);
    }

    protected static void handleExportFailed(JSExport data) {
        // The job log opens in a new window only if the user confirms.
        boolean showLog = JSSharedUtil.confirm(Localization.getString("macro.export-tests.failedShowLog"), true);
        if (showLog) {
            JSUtil.openInNewWindow(JSJob.getJobLogUrl(data.getId()));
        }
    }

    public static void importTestResults(final String projectId, final String testRunId, final String templateDefectId) {
        testingService.initializeImportTestsDialog(projectId, testRunId, new RPCRegisteredCallback<ExcelTestsImportData>() {

            @Override
            public void callback(ExcelTestsImportData data) {
                // A null flag from the server counts as false.
                boolean retestAllowed = data.isRetestAllowed != null && data.isRetestAllowed.booleanValue();
                boolean signatureRequired = data.isSignatureRequired != null && data.isSignatureRequired.booleanValue();
                importTestResultsInternal(projectId, testRunId, templateDefectId, retestAllowed, signatureRequired);
            }
        });
    }

    private static void importTestResultsInternal(String projectId, String testRunId, String templateDefectId, boolean retestAllowed, boolean signatureRequired) {
        IScope scope = new ProjectScope(projectId);

        final ExcelTestsImportPage page = new ExcelTestsImportPage(testRunId, templateDefectId, retestAllowed, signatureRequired, scope);
        final Dialog<ExcelTestsImportPage> dialog = new Dialog<ExcelTestsImportPage>(page, page.getTitle(), true);
        Workbench.registerWorkbenchChild(dialog);
        dialog.setWidth(500);
        dialog.setHeight(400);
        dialog.show();
        // Closing the page closes the dialog and publishes "testrun_changed" with no payload to
        // any subscribers.
        page.setCloseCallBack(new IJSCallback() {

            @Override
            public void callBack() {
                dialog.close();
                JSClientMessageHandler.getInstance().publish("testrun_changed", null);
            }
        });

    }
}
