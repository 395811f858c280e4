package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.testing.TestManagementPolicy;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.tracker.ActivityDataService;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.forms.condition.ConditionNotDuplicateId;
import com.cydevia.portal.shared.forms.condition.IAccesorFactory;
import com.cydevia.portal.shared.forms.condition.ICondition;
import com.cydevia.portal.shared.forms.condition.IFieldAccesorWrite;
import com.cydevia.portal.shared.forms.condition.IFieldAccessorListener;
import com.cydevia.portal.shared.forms.condition.ILayoutAccessor;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Test runs made, filled from xUnit results, deleted, and test steps migrated, called as the client calls them. */
public class Part001TestingTest {

    private static GwtRpc rpc;
    private static ITestManagementService testService;

    @BeforeClass
    public static void start() throws Exception {
        rpc = GwtRpc.start("alm-001-testing-test");
        IProject project = rpc.server.createProject("qa");
        rpc.server.writeEnumeration("qa", "type", "<option id=\"testcase\" name=\"Test Case\" default=\"true\"/><option id=\"defect\" name=\"Defect\"/>");
        rpc.server.writeEnumeration("qa", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        rpc.server.writeEnumeration("qa", ITestRecord.TEST_RESULT_ENUM_ID, "<option id=\"passed\" name=\"Passed\"/><option id=\"failed\" name=\"Failed\"/>");
        rpc.server.writeEnumeration("qa", ITestRun.ENUM_ID_STATUS, "<option id=\"notrun\" name=\"Not Run\" default=\"true\"/>");
        rpc.server.writeEnumeration("qa", "testing/test-step-keys", "<option id=\"step\" name=\"Step\"/><option id=\"expectedResult\" name=\"Expected Result\"/>");
        testService = GuicePlatform.getGlobalInjector().getInstance(ITestManagementService.class);
        // a licensed installation: importing and executing test runs granted (the licence stand-in grants neither)
        rpc.server.setTestManagementPolicy(new TestManagementPolicy(rpc.server.trackerService) {
            @Override
            public boolean canImportTestResultsFromXUnit() {
                return true;
            }

            @Override
            public boolean canExecuteTestRuns() {
                return true;
            }
        });
        rpc.server.asAdmin(() -> {
            rpc.server.inTx(() -> {
                for (String id : new String[] { "QA-1", "QA-2" }) {
                    rpc.server.saveWorkItem(project, id, "Login " + id, "testcase");
                    IWorkItem wi = rpc.server.trackerService.findWorkItem("qa", id);
                    wi.setDescription(com.cydevia.core.util.types.Text.html("<table><tr><th>Step</th><th>Expected Result</th></tr>"
                            + "<tr><td>Open " + id + "</td><td>Shown</td></tr></table>"));
                    wi.save();
                }
            });
            return null;
        });
    }

    /** Two test runs made and deleted (cydevia.jobs.testruns.delete): both found before, neither after. */
    @Test
    public void testRunsCreatedAndDeleted() throws Exception {
        TestingDataService testing = rpc.service(TestingDataService.class);
        Set<String> uris = new HashSet<>();
        uris.add(testing.createTestRun("run-1", "First run", null, false, false, new ProjectScope("qa")));
        uris.add(testing.createTestRun("run-2", "Second run", null, false, false, new ProjectScope("qa")));
        assertEquals(2, rpc.server.asAdmin(() -> testService.searchTestRuns("project.id:qa AND id:run-*", "id", 10)).size());
        // the form of a new test run: its id may not be one of the project's test runs' ids
        List<?> constraints = rpc.service(PObjectDataService.class).getTemplate("TestRun", "qa", new ArrayList<>(Arrays.asList("id")), null).getConstraints();
        assertTrue(String.valueOf(constraints), constraints != null && constraints.stream().anyMatch(c -> c instanceof ConditionNotDuplicateId));
        assertTrue(testing.canDeleteTestRuns(uris));
        testing.deleteTestRuns(uris);
        TrackerServerFixture.waitForJobs();
        assertEquals(0, rpc.server.asAdmin(() -> testService.searchTestRuns("project.id:qa AND id:run-*", "id", 10)).size());
    }

    /**
     * The id field of a new test run's form, bound as the client binds it: typing the id of one of the project's test
     * runs tells the form's listeners that the id condition's result changed, and the condition then fails.
     */
    @Test
    public void typedDuplicateTestRunIdNoticed() {
        rpc.service(TestingDataService.class).createTestRun("nightly", "Nightly", null, false, false, new ProjectScope("qa"));
        ICondition condition = (ICondition) rpc.service(PObjectDataService.class).getTemplate("TestRun", "qa", new ArrayList<>(Arrays.asList("id")), null)
                .getConstraints().stream().filter(c -> c instanceof ConditionNotDuplicateId).findFirst().get();
        String[] typed = { "weekly" };
        List<IFieldAccessorListener> fieldListeners = new ArrayList<>();
        IFieldAccesorWrite idField = (IFieldAccesorWrite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFieldAccesorWrite.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("addListener")) {
                        fieldListeners.add((IFieldAccessorListener) args[0]);
                    }
                    return method.getName().equals("getValue") ? typed[0] : null;
                });
        condition.setFieldAccessorFactory(new IAccesorFactory() {
            @Override
            public IFieldAccesorWrite getAccesor(String referenceId) {
                return idField;
            }

            @Override
            public ILayoutAccessor getLayoutAccesor() {
                return null;
            }
        });
        assertTrue(condition.getResult());
        int[] changes = { 0 };
        condition.addListener(() -> changes[0]++);
        typed[0] = "nightly";
        fieldListeners.forEach(IFieldAccessorListener::valueChanged);
        assertEquals(1, changes[0]);
        assertFalse(condition.getResult());
    }

    /** A test run made through the client shows up in its project's activity stream: created, linked, with its status. */
    @Test
    public void activitiesOfSavedTestRuns() {
        rpc.service(TestingDataService.class).createTestRun("smoke", "Smoke", null, false, false, new ProjectScope("qa"));
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("project", "qa");
        parameters.put("activities", "testruns");
        String html = rpc.service(ActivityDataService.class).renderActivities(new WikiMacro("activity-stream", parameters), null, 10, null);
        assertTrue(html, html.matches("(?s).*<div id=\"activity:testruns/[^/\"]+/qa/smoke\".*/#/project/qa/testrun\\?id=smoke\".*title=\"Not Run\".*"));
    }

    /** A JUnit report imported into a test run (xUnitFileImport); a file outside the upload folder is refused. */
    @Test
    public void xUnitImport() throws Exception {
        TestingDataService testing = rpc.service(TestingDataService.class);
        testing.createTestRun("xunit", "Imported", null, false, false, new ProjectScope("qa"));
        File report = new File(FileUploadServlet.getUploadFolder(), "alm-001-testing-results.xml");
        Files.write(report.toPath(), ("<testsuite name=\"suite\" tests=\"2\" failures=\"0\"><testcase classname=\"app.CartTest\" name=\"add\"/>"
                + "<testcase classname=\"app.CartTest\" name=\"pay\"/></testsuite>").getBytes(StandardCharsets.UTF_8));
        try {
            testing.startImport("../" + report.getName(), report.getName(), "xunit", new ProjectScope("qa"), null, null, null, null);
            throw new AssertionError("imported a file outside the upload folder");
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid file path"));
        }
        testing.startImport(report.getName(), report.getName(), "xunit", new ProjectScope("qa"), null, null, null, null);
        TrackerServerFixture.waitForJobs();
        ITestRun run = rpc.server.asAdmin(() -> testService.getTestRun("qa", "xunit"));
        StringBuilder records = new StringBuilder();
        for (ITestRecord record : rpc.server.asAdmin(run::getAllRecords)) {
            records.append(record.getTestCase().getTitle()).append('=').append(record.getResult().getId()).append(' ');
        }
        assertEquals("app.CartTest.add=passed app.CartTest.pay=passed ", records.toString());
        // the import's activity links both test cases in one query, a term each
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("project", "qa");
        parameters.put("activities", "testruns");
        String html = rpc.service(ActivityDataService.class).renderActivities(new WikiMacro("activity-stream", parameters), null, 10, null);
        assertTrue(html, html.matches("(?s).*\\?query=id%3A%22qa%2FWI-\\d%22%20id%3A%22qa%2FWI-\\d%22\".*"));
    }

    /**
     * The test steps of the project's test cases migrated from their descriptions' tables (migration.testSteps); the
     * migration fails while test cases have no test steps field.
     */
    @Test
    public void testStepsMigrated() throws Exception {
        TestingDataService testing = rpc.service(TestingDataService.class);
        assertTrue(testing.areTestStepsKeysConfigured("qa"));
        testing.startMigrationTestStepsJob("qa", "testcase");
        TrackerServerFixture.waitForJobs();
        assertEquals("[STATUS_TYPE_FAILED]", statuses("migration.testSteps").toString());

        rpc.server.writeRepoFile("/qa/.cydevia/tracker/fields/testcase-custom-fields.xml",
                "<fields><field id=\"testSteps\" name=\"Test Steps\" type=\"struct:TestSteps\"/></fields>");
        testing.startMigrationTestStepsJob("qa", "testcase");
        TrackerServerFixture.waitForJobs();
        assertEquals("[STATUS_TYPE_FAILED, STATUS_TYPE_OK]", statuses("migration.testSteps").toString());
        for (String id : new String[] { "QA-1", "QA-2" }) {
            Object steps = rpc.server.asAdmin(() -> rpc.server.trackerService.findWorkItem("qa", id).getValue("testSteps"));
            assertTrue(id + ": " + steps, String.valueOf(steps).contains("Open " + id));
        }
    }

    /** The statuses of the jobs of the job unit factory, in order. */
    private static List<String> statuses(String factoryName) {
        List<String> statuses = new java.util.ArrayList<>();
        for (IJob job : PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager().getRootJobs()) {
            if (factoryName.equals(job.getJobUnit().getCreator().getName())) {
                statuses.add(job.getStatus().getType().toString());
            }
        }
        java.util.Collections.sort(statuses);
        return statuses;
    }
}
