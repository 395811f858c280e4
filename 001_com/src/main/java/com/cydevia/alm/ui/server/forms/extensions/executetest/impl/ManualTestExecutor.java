/*
 * Saves a manual test execution submitted from the execute-test panel and reloads the latest
 * record state afterwards. Both public entry points open a fresh read-only transaction, resolve
 * the test case and test run from references in the panel data, and reject runs that cannot
 * execute. executeManualTest labels the RPC details and converts the panel's record, step results
 * and attachments into ITestCaseResultData. It then passes that data to the internal test
 * management service inside a SignedContext and saves the run. getLastResultUpdateForManualExecute
 * rebuilds the chosen iteration's record and gathers previous results through
 * PreviousTestResultsCollector. Services come from the global Guice injector when one exists.
 */
package com.cydevia.alm.ui.server.forms.extensions.executetest.impl;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.internal.InternalCydeviaUtils;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.AttachmentUtils;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.internal.testing.ITestCaseResultData;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSTestStep;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestExtensionData;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestPanel;
import com.cydevia.alm.ui.client.forms.extensions.executetest.TestRecordStructure;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManualTestExecutor {

    @NotNull
    private ExecuteTestExtension executeTestExtension;

    private ITestManagementService service;

    private IProjectService projectService;

    /**
     * Keeps the owning extension for areTestStepsEnabled; service and projectService stay null
     * unless a global injector exists or the setters are called.
     */
    public ManualTestExecutor(@NotNull ExecuteTestExtension executeTestExtension) {
        this.executeTestExtension = executeTestExtension;

        Injector currentInjector = GuicePlatform.getGlobalInjector();
        if (currentInjector != null) {
            currentInjector.injectMembers(this);
        }
    }

    @Inject
    public void setService(@NotNull ITestManagementService service) {
        this.service = service;
    }

    @Inject
    public void setProjectService(@NotNull IProjectService projectService) {
        this.projectService = projectService;
    }

    public void executeManualTest(@NotNull final ExecuteTestPanel panel) {
        final ExecuteTestExtensionData data = panel.data;
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        final IWorkItem workItem = loadWorkItem(transaction, data);
        final ITestRunInternal testRun = loadTestRun(transaction, data);
        // Sets the operation and object name on this transaction's RPC details ahead of the
        // executability check and the execution.
        initRpcLog(transaction, workItem, testRun);

        // Non-executable runs stop here with a RuntimeException naming the run id, before any
        // result data is built or upload files are opened.
        if (!testRun.canExecute()) {
            throw new RuntimeException(new StringBuilder().append("Test run ").append(testRun.getId())
                    .append(" is not executable").toString());
        }

        final TestRecordStructure testRecord = panel.record;
        final ITestCaseResultData resultData = createResultData(panel);

        // If the system property is set to "true", a null elapsed time is passed; otherwise the
        // panel's elapsedTime is boxed, so 12.5 becomes Float 12.5.
        final Float elapsedTime = Boolean.getBoolean("com.cydevia.alm.ui.forms.extensions.disableTimeSpentRecording")
                ? null
                : Float.valueOf(data.elapsedTime);

        // The execution runs inside SignedContext with the record's signed value. The service is
        // cast to its internal interface, so it must implement ITestManagementInternalService.
        SignedContext.execute(testRecord.signed, new RunnableWEx<Void>() {
            @Override
            public Void runWEx() throws Exception {
                ITestManagementInternalService internalService = (ITestManagementInternalService) service;
                // Records the result with the current user and the present time, against the run
                // revision and iteration index sent by the panel.
                internalService.executeTestCase(testRun, panel.testRunRevision, projectService.getCurrentUser(),
                        new Date(), elapsedTime, workItem, panel.getIterationIndex(), resultData,
                        null, true, null, null);
                return null;
            }
        });

        // Persists the run after the execution call; nothing earlier in this method saves it.
        testRun.save();
    }

    /**
     * Converts both old-API objects to new-API ones in the same transaction to reach their
     * references, and casts the utils to InternalCydeviaUtils to reach rpcDetails.
     */
    private void initRpcLog(@NotNull ReadOnlyTransaction transaction, @NotNull IWorkItem oldApiWorkItem,
                            @NotNull ITestRun oldApiTestRun) {
        WorkItem workItem = transaction.workItems().getBy().oldApiObject(oldApiWorkItem);
        TestRun testRun = transaction.testRuns().getBy().oldApiObject(oldApiTestRun);
        ((InternalCydeviaUtils) transaction.utils())
                .rpcDetails()
                .setOperationName("Save Test Run Record")
                .setObjectName(createRpcLogObjectName(workItem, testRun));
    }

    @NotNull
    private String createRpcLogObjectName(@NotNull WorkItem workItem, @NotNull TestRun testRun) {
        // Builds "<test run reference> | <work item reference>" from the toString values of the
        // two references.
        StringBuilder objectNameBuilder = new StringBuilder();

        objectNameBuilder.append(testRun.getReference().toString()).append(" | ")
                .append(workItem.getReference().toString());

        return objectNameBuilder.toString();
    }

    @NotNull
    private ITestCaseResultData createResultData(@NotNull ExecuteTestPanel panel) {
        TestRecordStructure testRecord = panel.record;
        String dataComment = testRecord.comment;
        // With no comment but at least one head test step, an empty comment is sent instead of
        // null. For example, headTestStepsCount 3 with a null comment gives "", while a count of 0
        // keeps null.
        if (dataComment == null && panel.data.headTestStepsCount > 0) {
            dataComment = "";
        }

        Text commentText = (dataComment == null) ? null : Text.plain(dataComment);
        ITestManagementInternalService internalService = (ITestManagementInternalService) service;
        // Record attachments pass through handleAttachments, which may open upload files and turns
        // I/O failures into RuntimeException.
        ITestCaseResultData resultData = internalService.createTestCaseResultData(testRecord.statusId, commentText,
                handleAttachments(testRecord.attachments));

        // Step results are appended after the result data is created, in the order of the panel's
        // list.
        addTestStepResults(testRecord.testSteps, resultData);
        return resultData;
    }

    /**
     * Reloads the test case and run, then returns the record structure for the panel's iteration
     * plus previous results for the test case and for each step.
     */
    @NotNull
    public ExecuteTestExtensionData.ExecuteManualTestResult getLastResultUpdateForManualExecute(
            @NotNull final ExecuteTestPanel panel) {
        final ExecuteTestExtensionData data = panel.data;
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        IWorkItem workItem = loadWorkItem(transaction, data);
        ITestRunInternal testRun = loadTestRun(transaction, data);

        if (!testRun.canExecute()) {
            throw new RuntimeException(new StringBuilder().append("Test run ").append(testRun.getId())
                    .append(" is not executable").toString());
        }

        // These are all records of this test case in the run, indexed below by the panel's
        // iteration index; an empty list is rejected.
        List<ITestRecord> recordsForTestCase = testRun.getAllRecordsForTestCase(workItem);
        if (recordsForTestCase.isEmpty()) {
            throw new RuntimeException(
                    new StringBuilder()
                            .append("Test run ").append(testRun.getId())
                            .append(" does not contain test record for test case ").append(workItem.getId())
                            .toString());
        }

        ExecuteTestExtensionData.ExecuteManualTestResult result = new ExecuteTestExtensionData.ExecuteManualTestResult();
        final boolean testStepsEnabled = executeTestExtension.areTestStepsEnabled(data, workItem);
        // The iteration index must fall inside the record list; for example, two records allow
        // indices 0 and 1, and index 2 throws IndexOutOfBoundsException.
        result.testRecordStructure = new TestRecordStructureCreator(
                recordsForTestCase.get(panel.getIterationIndex()), testStepsEnabled).create();

        // Two limits apply: the global testExtensionRecordsLimit bounds how many records are
        // fetched, while data.maxRecentItems bounds how many results are kept per list.
        PreviousTestResultsCollector collector = new PreviousTestResultsCollector(
                data,
                service,
                workItem,
                Configuration.getInstance().ui().testExtensionRecordsLimit());
        collector.execute();
        result.testCasePreviousResults = collector.getTestCasePreviousResults();
        result.testStepsPreviousResults = collector.getTestStepsPreviousResults();

        return result;
    }

    /**
     * A null step list adds nothing. Each step adds one result in list order, with a null status
     * id or null comment when those are empty, and the actual-result text becomes a plain-text
     * comment.
     */
    private void addTestStepResults(@Nullable List<JSTestStep> testSteps, @NotNull ITestCaseResultData resultData) {
        if (testSteps == null) {
            return;
        }

        for (JSTestStep testStep : testSteps) {
            String resultId = testStep.status == null ? null : testStep.status.getId();
            String actualResult = testStep.getActualResult();
            Text comment = actualResult == null ? null : Text.plain(actualResult);

            resultData.addTestStepResultData(resultId, comment,
                    handleAttachments(testStep.attachments));
        }
    }

    @NotNull
    private List<ITestCaseResultData.AttachmentData> handleAttachments(@NotNull final List<JSAttachment> attachments) {
        final ArrayList<ITestCaseResultData.AttachmentData> result = new ArrayList<>();
        for (final JSAttachment jsAttachment : attachments) {
            try {
                if (jsAttachment.uploadedFileId == null && jsAttachment.getId() != null) {
                    result.add(new ITestCaseResultData.AttachmentData() {

                        @Nullable
                        @Override
                        public String getTitle() {
                            return jsAttachment.getTitle();
                        }

                        @NotNull
                        @Override
                        public String getFileName() {
                            return jsAttachment.getFilename();
                        }

                        @Override
                        public boolean isDeleted() {
                            return jsAttachment.isRemoved();
                        }

                        @Override
                        public boolean isAdded() {
                            return false;
                        }

                        @NotNull
                        @Override
                        public InputStream getInputStream() {
                            // Existing attachments carry no new content, so a request for their
                            // stream fails.
                            throw new UnsupportedOperationException();
                        }
                    });
                } else if (!jsAttachment.isRemoved() && jsAttachment.uploadedFileId != null) {
                    File uploadFolder = new File(FileUploadServlet.getUploadFolder(), "");
                    // The upload id is resolved under the upload folder. Canonical paths let ids
                    // such as "../x" resolve outside it, and such files are skipped along with
                    // ones that do not exist.
                    File file = new File(FileUploadServlet.getUploadFolder(), jsAttachment.uploadedFileId);
                    if (!isInsideFolder(uploadFolder, file) || !file.exists()) {
                        continue;
                    }

                    // The stream is opened while the list is built, and every getInputStream call
                    // returns the same instance; a FileNotFoundException here becomes a
                    // RuntimeException.
                    final InputStream fileInputStream = new FileInputStream(file);
                    // The stored file name is what AttachmentUtils.getRealFileName returns for the
                    // filename supplied by the client.
                    final String fileName = AttachmentUtils.getRealFileName(jsAttachment.getFilename());

                    result.add(new ITestCaseResultData.AttachmentData() {

                        @Nullable
                        @Override
                        public String getTitle() {
                            return jsAttachment.getTitle();
                        }

                        @NotNull
                        @Override
                        public InputStream getInputStream() {
                            return fileInputStream;
                        }

                        @NotNull
                        @Override
                        public String getFileName() {
                            return fileName;
                        }

                        @Override
                        public boolean isDeleted() {
                            return jsAttachment.isRemoved();
                        }

                        @Override
                        public boolean isAdded() {
                            return jsAttachment.isAdded();
                        }
                    });
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /**
     * A separator is appended to the canonical folder path before the prefix test, so a sibling
     * such as "/up2/f" does not count as inside "/up"; the folder itself also fails the test.
     */
    private static boolean isInsideFolder(@NotNull File folder, @NotNull File file) throws IOException {
        String basePath = folder.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    @NotNull
    private ITestRunInternal loadTestRun(@NotNull ReadOnlyTransaction transaction,
                                         @NotNull ExecuteTestExtensionData data) {
        // Requires data.testRunReference to be set; the old-API run is cast to ITestRunInternal
        // for canExecute and save.
        return (ITestRunInternal) data.testRunReference.get(transaction).getOldApi();
    }

    @NotNull
    private IWorkItem loadWorkItem(@NotNull ReadOnlyTransaction transaction,
                                   @NotNull ExecuteTestExtensionData data) {
        // Resolves the test case by data.testCaseReference, which createData fills only for
        // persisted items outside a baseline.
        return ((WorkItem) transaction.workItems().getBy().reference(data.testCaseReference)).getOldApi();
    }
}
