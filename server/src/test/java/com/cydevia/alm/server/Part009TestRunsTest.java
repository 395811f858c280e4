package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.testing.TestManagementPolicy;
import com.cydevia.alm.tracker.internal.testing.XUnitFileSimpleJobFactory;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Test results imported by the xUnit job, as the start joins the test management service and the job. */
public class Part009TestRunsTest {

    private static TrackerServerFixture server;
    private static ITestManagementService testService;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-testruns-test");
        server.createProject("tests");
        server.writeEnumeration("tests", "type", "<option id=\"testcase\" name=\"Test Case\" default=\"true\"/><option id=\"defect\" name=\"Defect\"/>");
        server.writeEnumeration("tests", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        server.writeEnumeration("tests", ITestRecord.TEST_RESULT_ENUM_ID,
                "<option id=\"passed\" name=\"Passed\"/><option id=\"failed\" name=\"Failed\"/><option id=\"blocked\" name=\"Blocked\"/>");
        // The service is taken from the global injector only after the fixture has started.
        testService = GuicePlatform.getGlobalInjector().getInstance(ITestManagementService.class);
    }

    /**
     * A licensed installation: the import and the execution of test runs are granted (the stand-in
     * licence manager grants neither); the permission checks stay the service's own.
     */
    private static void licenseTestExecution() throws Exception {
        // Both grants stay set for the rest of this class. Each test calls this before importing
        // and does not depend on the order the tests run in.
        server.setTestManagementPolicy(new TestManagementPolicy(server.trackerService) {
            @Override
            public boolean canImportTestResultsFromXUnit() {
                return true;
            }

            @Override
            public boolean canExecuteTestRuns() {
                return true;
            }
        });
    }

    /** A JUnit report imported into a new test run of the project: a test case a test, named after it, and a record of its result. */
    @Test
    public void xUnitFileImportRecordsTheResults() throws Exception {
        licenseTestExecution();
        // No test fails in this report, so both records are expected as passed. A null regex
        // leaves the run without a group id.
        IJob job = importReport("tests", "results.xml", "<testsuite name=\"suite\" tests=\"2\" failures=\"0\">"
                + "<testcase classname=\"app.LoginTest\" name=\"ok\" time=\"0.1\"/>"
                + "<testcase classname=\"app.LoginTest\" name=\"logout\" time=\"0.2\"/>"
                + "</testsuite>", null);
        // The job's own message is the assertion message, so a failed import shows its reason.
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());

        // The limit of 10 is well above the single run that is expected.
        List<ITestRun> runs = server.asAdmin(() -> testService.searchTestRuns("project.id:tests", "id", 10));
        assertEquals(1, runs.size());
        StringBuilder results = new StringBuilder();
        for (ITestRecord record : runs.get(0).getAllRecords()) {
            results.append(record.getTestCase().getTitle()).append('=').append(record.getResult().getId()).append(' ');
        }
        // Each title is the classname, a dot and the name, in report order. The trailing space
        // comes from the loop.
        assertEquals("app.LoginTest.ok=passed app.LoginTest.logout=passed ", results.toString());
    }

    /**
     * A JUnit report with a passed and a failed test (half of the tests failed, over the limit of 30%): the run's
     * summary defect, of the defect type, named after the run, with the run's group id in the project's custom field
     * occuredInBuild (defined by the project's custom fields configuration of defects), is the failed record's defect.
     */
    @Test
    public void xUnitFileImportOfAFailedTestCreatesTheSummaryDefect() throws Exception {
        // A separate project, so this run does not raise the run count of "tests", which the other
        // test expects to be exactly 1.
        server.createProject("failing");
        server.writeEnumeration("failing", "type", "<option id=\"testcase\" name=\"Test Case\" default=\"true\"/><option id=\"defect\" name=\"Defect\"/>");
        server.writeEnumeration("failing", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        server.writeEnumeration("failing", ITestRecord.TEST_RESULT_ENUM_ID,
                "<option id=\"passed\" name=\"Passed\"/><option id=\"failed\" name=\"Failed\" createDefect=\"true\"/>");
        // Defines the string field occuredInBuild for defects, which receives the run's group id.
        server.writeRepoFile("/failing/.cydevia/tracker/fields/defect-custom-fields.xml",
                "<fields><field id=\"occuredInBuild\" name=\"Occured in Build\" type=\"string\"/></fields>");
        licenseTestExecution();
        // The regex group taken from "results-b42.xml" is "b42", the group id expected in
        // occuredInBuild.
        IJob job = importReport("failing", "results-b42.xml", "<testsuite name=\"suite\" tests=\"2\" failures=\"1\">"
                + "<testcase classname=\"app.CartTest\" name=\"add\" time=\"0.1\"/>"
                + "<testcase classname=\"app.CartTest\" name=\"pay\" time=\"0.2\"><failure message=\"declined\">stack</failure></testcase>"
                + "</testsuite>", "results-(\\w+)\\.xml");
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());

        server.asAdmin(() -> {
            List<ITestRun> runs = testService.searchTestRuns("project.id:failing", "id", 10);
            assertEquals(1, runs.size());
            ITestRun run = runs.get(0);
            List<String> results = new ArrayList<>();
            // Stays null if no record failed; the type check below would then throw instead of
            // failing.
            IWorkItem defect = null;
            for (ITestRecord record : run.getAllRecords()) {
                results.add(record.getTestCase().getTitle() + "=" + record.getResult().getId());
                if ("failed".equals(record.getResult().getId())) {
                    defect = record.getDefect();
                }
            }
            assertEquals("[app.CartTest.add=passed, app.CartTest.pay=failed]", results.toString());
            assertEquals(run.getSummaryDefect(), defect);
            assertEquals("defect", defect.getType().getId());
            assertTrue(defect.getTitle(), defect.getTitle().contains(run.getId()));
            // The closing quote expects the run's web link inside an attribute value.
            assertTrue(defect.getDescription().getContent(),
                    defect.getDescription().getContent().contains("/cydevia/#/project/failing/testrun?id=" + run.getId() + "\""));
            assertEquals("b42", defect.getValue("occuredInBuild"));
            return null;
        });
    }

    /** Runs xUnitFileImport on a folder holding the report, into the project (the group id taken from the file name by the regex, if any). */
    private static IJob importReport(String projectId, String fileName, String report, String groupIdRegex) throws Exception {
        // A new directory under alm.data for each import, so the job reads only this report.
        File dir = Files.createTempDirectory(new File(System.getProperty("alm.data")).toPath(), "xunit").toFile();
        Files.write(new File(dir, fileName).toPath(), report.getBytes(StandardCharsets.UTF_8));
        IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
        IJob job = server.asAdmin(() -> {
            XUnitFileSimpleJobFactory.TestResultsImportJobUnit unit = (XUnitFileSimpleJobFactory.TestResultsImportJobUnit) jobService
                    .getJobUnitRepository().getJobUnitFactory(XUnitFileSimpleJobFactory.NAME).createJobUnit("import");
            unit.setPath(dir.getPath());
            unit.setProject(projectId);
            if (groupIdRegex != null) {
                unit.setGroupIdRegex(groupIdRegex);
            }
            // The job is spawned and scheduled as admin, but joined outside. join blocks until the
            // job ends, so its status is final when it is returned.
            IJob spawned = jobService.getJobManager().spawnJob(unit, null);
            spawned.schedule();
            return spawned;
        });
        job.join();
        return job;
    }
}
