package com.cydevia.alm.tracker.internal.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.internal.model.DocumentsTestPlatform;
import com.cydevia.alm.tracker.model.ISelectTestCasesByOpt;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.security.PermissionDeniedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Test runs made by the test management service, and results imported by the xUnit job, as the start joins them. */
public class TestRunsTest {

    private static DocumentsTestPlatform platform;
    private static ITestManagementService testService;
    private static IProject project;

    @BeforeClass
    public static void createProject() throws Exception {
        platform = DocumentsTestPlatform.get();
        project = platform.createProject("tests");
        // Result ids used with setResult must be options of this enumeration.
        platform.writeEnum("tests", "type", "testcase:Test Case", "defect:Defect");
        platform.writeEnum("tests", ITestRecord.TEST_RESULT_ENUM_ID, "passed:Passed", "failed:Failed", "blocked:Blocked");
        testService = GuicePlatform.getGlobalInjector().getInstance(ITestManagementService.class);
    }

    @Test
    public void testRunHoldsRecordOfTestCaseAndResultNeedsLicence() {
        platform.as("admin", () -> {
            platform.inTx(() -> {
                IWorkItem testCase = platform.trackerService().createWorkItem(project);
                testCase.setValue("id", "TC-1");
                testCase.setTitle("Login works");
                testCase.save();
                ITestRun run = testService.createTestRun("tests", "TR-1", null);
                ITestRecord record = run.addRecord();
                record.setTestCase(testCase);
                // Saved before the refused setResult. The exception is caught, so the transaction
                // still commits the run and its record.
                run.save();
                // executing (recording a result) is a licensed feature the stand-in licence manager grants no one
                try {
                    record.setResult("passed");
                    fail("a result was recorded without licence");
                } catch (PermissionDeniedException expected) {
                    assertEquals("permission.denied.executeTestRun TR-1", expected.getMessage());
                }
            });
            return null;
        });

        ITestRun run = testService.getTestRun("tests", "TR-1");
        assertFalse(run.isUnresolvable());
        List<ITestRecord> records = run.getAllRecords();
        assertEquals(1, records.size());
        assertEquals("TC-1", records.get(0).getTestCase().getId());
        // No result, since recording it was refused.
        assertNull(records.get(0).getResult());
        // a test run without a query selects its test cases by hand
        assertEquals(ISelectTestCasesByOpt.OPT_MANUAL_SELECTION, run.getSelectTestCasesBy().getId());
    }

    @Test
    public void xUnitFileImportStopsAtItsLicenceCheck() throws Exception {
        String junitXml = "<testsuite name=\"suite\" tests=\"1\" failures=\"0\">"
                + "<testcase classname=\"app.LoginTest\" name=\"ok\" time=\"0.1\"/>"
                + "</testsuite>";
        // The system property alm.data must be set, or creating the File fails.
        File dir = Files.createTempDirectory(new File(System.getProperty("alm.data")).toPath(), "xunit").toFile();
        File file = new File(dir, "results.xml");
        Files.write(file.toPath(), junitXml.getBytes(StandardCharsets.UTF_8));
        IJobService jobService = platform.jobService();
        IJob job = platform.as("admin", () -> {
            XUnitFileSimpleJobFactory.TestResultsImportJobUnit unit = (XUnitFileSimpleJobFactory.TestResultsImportJobUnit) jobService
                    .getJobUnitRepository().getJobUnitFactory(XUnitFileSimpleJobFactory.NAME).createJobUnit("import");
            // The job is given the directory, not the file.
            unit.setPath(dir.getPath());
            unit.setProject("tests");
            IJob spawned = jobService.getJobManager().spawnJob(unit, null);
            spawned.schedule();
            return spawned;
        });
        job.join();
        // the stand-in licence manager grants no feature: the job stops at its check and leaves the file
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, job.getStatus().getType());
        assertEquals("permission.denied.executeTestRun.importXUnit", job.getStatus().getMessage());
        // The results file is left where it was.
        assertTrue(file.exists());
    }

    @Test
    public void deleteJobRemovesTestRunsNotKeptInHistory() throws Exception {
        // A separate project whose configuration enables deletion, holding only the two runs
        // below.
        platform.createProject("cleanup");
        TestsConfiguration config = new TestsConfiguration();
        config.setTestRunsDeleteEnabled(true);
        IJobService jobService = platform.jobService();
        IJob job = platform.as("admin", () -> {
            platform.inTx(() -> {
                testService.saveConfiguration("cleanup", config);
                testService.createTestRun("cleanup", "TR-OLD", null).save();
                ITestRun kept = testService.createTestRun("cleanup", "TR-KEPT", null);
                // A run kept in history must survive the delete job.
                kept.setKeepInHistory(true);
                kept.save();
            });
            IJob spawned = jobService.getJobManager().spawnJob(
                    jobService.getJobUnitRepository().getJobUnitFactory(DeleteTestRunsJob.JOB_NAME).createJobUnit("delete"), null);
            spawned.schedule();
            return spawned;
        });
        job.join();
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        // the run and its folder are gone; a run kept in history stays
        assertTrue(testService.getTestRun("cleanup", "TR-OLD").isUnresolvable());
        assertFalse(testService.getTestRun("cleanup", "TR-KEPT").isUnresolvable());
    }
}
