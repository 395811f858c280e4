package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.internal.testing.ITestCaseResultData;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.internal.testing.TestManagementPolicy;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameter;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.persistence.spi.CustomFieldsService;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The objects and structures the start registers for test cases, test runs, documents and rich pages: each
 * saved through the tracker and read back from the data folder.
 */
public class Part009ObjectsTest {

    /**
     * One server, project and test case serve every test of the class; each test makes its own
     * runs, documents and pages, so no test needs another to run first.
     */
    private static TrackerServerFixture server;
    private static IProject project;
    private static ITestManagementService testService;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-objects-test");
        project = server.createProject("objs");
        // "testcase" is the type the custom field is defined for, the type the migration job runs
        // on, and the type of OBJ-1.
        server.writeEnumeration("objs", "type", "<option id=\"testcase\" name=\"Test Case\" default=\"true\"/><option id=\"requirement\" name=\"Requirement\"/>");
        server.writeEnumeration("objs", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        server.writeEnumeration("objs", "workitem-link-role", "<option id=\"parent\" name=\"has parent\" default=\"true\"/>");
        // The results given to the test case and its steps take their ids from this enumeration:
        // "passed" and "failed".
        server.writeEnumeration("objs", ITestRecord.TEST_RESULT_ENUM_ID,
                "<option id=\"passed\" name=\"Passed\"/><option id=\"failed\" name=\"Failed\"/>");
        // The service is read from the injector only once the server has started.
        testService = GuicePlatform.getGlobalInjector().getInstance(ITestManagementService.class);
        // asAdmin returns what its body returns, hence the null when nothing is read back.
        server.asAdmin(() -> {
            server.inTx(() -> server.saveWorkItem(project, "OBJ-1", "Open the valve", "testcase"));
            return null;
        });
    }

    /** A licensed installation: test runs may be executed (the stand-in licence manager grants it not). */
    private static void licenseTestExecution() throws Exception {
        // Only tests that call this rely on it; start() leaves the policy as the server sets it.
        server.setTestManagementPolicy(new TestManagementPolicy(server.trackerService) {
            @Override
            public boolean canExecuteTestRuns() {
                return true;
            }
        });
    }

    private static InputStream content(String text) {
        // Each call makes a new stream, so every read of an attachment's content starts at its
        // first byte.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The migration job of test steps: the table of steps in a test case's description moved into the project's test
     * steps field, its columns matched to the configured step keys by name; the steps read back with the test case.
     */
    @Test
    public void migrationJobMovesTestStepsIntoTheirField() throws Exception {
        // The option names match the table's header cells word for word, and the ids come back in
        // this order as the keys of the steps.
        server.writeEnumeration("objs", "testing/test-step-keys", "<option id=\"step\" name=\"Step\"/><option id=\"expectedResult\" name=\"Expected Result\"/>");
        // the project's custom field of test steps, as its custom fields configuration defines it
        IType testStepsType = TypeFactory.getInstance().getStructType("TestSteps");
        ((CustomFieldsService) server.trackerService.getDataService().getCustomFieldsService()).defineCustomField("WorkItem",
                project.getContextId(), "testcase", new ICustomField() {
                    @Override
                    public String getId() {
                        return "steps";
                    }

                    @Override
                    public String getName() {
                        return "Test Steps";
                    }

                    @Override
                    public IType getType() {
                        return testStepsType;
                    }

                    @Override
                    public boolean isRequired() {
                        return false;
                    }
                });
        // The field id "steps" must match the id of the custom field defined just above.
        StructureRegistry.registerField("WorkItem", "steps", "TestSteps");
        server.asAdmin(() -> {
            server.inTx(() -> {
                IWorkItem testCase = server.trackerService.getWorkItem("objs", "OBJ-1");
                // One paragraph, then a table of a header row and two rows; after the job only the
                // paragraph is left in the description.
                testCase.setDescription(Text.html("<p>The valve</p><table><tr><th>Step</th><th>Expected Result</th></tr>"
                        + "<tr><td>Turn the wheel</td><td>The valve opens</td></tr><tr><td>Turn it back</td><td>The valve closes</td></tr></table>"));
                testCase.save();
            });
            return null;
        });

        // The job runs on its own; join waits for it before anything is read.
        IJob job = server.asAdmin(() -> ((ITestManagementInternalService) testService).startMigrationTestStepsJob("objs", "testcase"));
        job.join();
        // On failure the job's own message shows as the assertion message.
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());

        // Read again after the job, not the instance saved before it.
        IWorkItem testCase = server.trackerService.getWorkItem("objs", "OBJ-1");
        ITestSteps steps = testService.getTestSteps(testCase);
        List<String> read = new ArrayList<>();
        for (ITestStepKeyOpt key : steps.getKeys()) {
            read.add(key.getId());
        }
        // Value 0 is the "step" column and value 1 the "expectedResult" column, in the order of
        // the keys.
        for (ITestStep step : steps.getSteps()) {
            read.add(step.getValues().get(0).getContent() + " -> " + step.getValues().get(1).getContent());
        }
        assertEquals(Arrays.asList("step", "expectedResult", "Turn the wheel -> The valve opens", "Turn it back -> The valve closes"), read);
        assertEquals("<p>The valve</p>", testCase.getDescription().getContent());
    }

    /**
     * A test run executed with a result a step (one with an attachment), given a parameter and a comment: all of it
     * read back with the run.
     */
    @Test
    public void executedTestRunKeepsStepResultsParametersAndComments() throws Exception {
        licenseTestExecution();
        server.asAdmin(() -> {
            server.inTx(() -> {
                ITestRun run = testService.createTestRun("objs", "RUN-1", null);
                run.getTestParametersManager().addParameterDefinition("browser");
                run.getTestParametersManager().setParameter("browser", "firefox");
                run.save();
                // The result of the whole test case, with its own comment and no attachments of
                // its own.
                ITestCaseResultData result = ((ITestManagementInternalService) testService).createTestCaseResultData("failed", Text.plain("leaks"), Collections.emptyList());
                // Step results are kept in the order they are added: this one is step 1, the next
                // step 2.
                result.addTestStepResultData("passed", Text.plain("turns"), Collections.emptyList());
                result.addTestStepResultData("failed", Text.plain("drips"), Collections.singletonList(new ITestCaseResultData.AttachmentData() {
                    @Override
                    public String getFileName() {
                        return "drip.txt";
                    }

                    @Override
                    public String getTitle() {
                        return "Drip";
                    }

                    @Override
                    public InputStream getInputStream() {
                        return content("drop");
                    }

                    @Override
                    public boolean isDeleted() {
                        return false;
                    }

                    @Override
                    public boolean isAdded() {
                        // Marked as added and not deleted, so the attachment is stored with the
                        // run.
                        return true;
                    }
                }));
                ((ITestRunInternal) run).fillRecord().testCase(server.trackerService.getWorkItem("objs", "OBJ-1")).iteration(-1).result("failed").resultData(result).finish();
                // Saved again, after the record is filled.
                run.save();
                // The comment's title is "Review" and its text the plain text given.
                run.getCommentsManager().createComment(Text.plain("Retest after the fix"), "Review").save();
            });
            return null;
        });

        ITestRun run = testService.getTestRun("objs", "RUN-1");
        // The run holds exactly one record, the one filled above.
        ITestRecord record = run.getAllRecords().get(0);
        StringBuilder steps = new StringBuilder();
        for (ITestStepResult step : record.getTestStepResults()) {
            // Each step gives "result:comment:attachment count " with a trailing space, so two
            // steps give "passed:turns:0 failed:drips:1 ".
            steps.append(step.getResult().getId()).append(':').append(step.getComment().getContent()).append(':').append(step.getAttachments().size()).append(' ');
        }
        assertEquals("passed:turns:0 failed:drips:1 ", steps.toString());
        // A step's attachment is kept on the run as test case id, step number and file name:
        // OBJ-1, step 2 and drip.txt give "OBJ-1_2_drip.txt". Any count but one yields null, which
        // fails.
        assertEquals("OBJ-1_2_drip.txt", run.getAttachments().size() == 1 ? run.getAttachment("OBJ-1_2_drip.txt").getFileName() : null);
        List<String> parameters = new ArrayList<>();
        for (IParameter parameter : run.getTestParametersManager().getParameters()) {
            parameters.add(parameter.getName() + "=" + parameter.getValue());
        }
        assertEquals(Collections.singletonList("browser=firefox"), parameters);
        assertEquals(1, run.getComments().size());
        assertEquals("Review: Retest after the fix", run.getComments().get(0).getTitle() + ": " + run.getComments().get(0).getText().getContent());
    }

    /** A comment on a document and an attachment of it, read back with the document. */
    @Test
    public void documentKeepsItsCommentsAndAttachments() {
        IModuleManager moduleManager = server.trackerService.getModuleManager();
        ILinkRoleOpt parentRole = server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("parent");
        server.asAdmin(() -> {
            server.inTx(() -> {
                // Made in folder "Specs" with the name "Valve", so it is read back below at
                // "Specs/Valve".
                IModule module = moduleManager.createModule(project, Location.getLocation("Specs"), "Valve", "Valve", new ArrayList<>(), parentRole, false);
                // Saved before a comment or attachment is created on it.
                module.save();
                module.createComment(Text.plain("Which valve?")).save();
                module.createAttachment("valve.txt", "Valve", content("a valve")).save();
            });
            return null;
        });

        IModule module = moduleManager.getModule(project, Location.getLocation("Specs/Valve"));
        assertEquals(1, module.getComments().size());
        assertEquals("Which valve?", module.getComments().get(0).getText().getContent());
        // The one comment has no parent comment, so it is also the one root comment.
        assertEquals(1, module.getRootComments().size());
        assertEquals("Valve", module.getAttachment("valve.txt").getTitle());
    }

    /** A rich page made by the rich page manager in a space of the project, saved with an attachment, read again with it. */
    @Test
    public void richPageKeepsItsAttachments() {
        SubterraURI uri = server.asAdmin(() -> {
            // The lambda cannot assign a local, so the page made in the transaction is passed out
            // through this array to give its URI.
            IRichPage[] made = new IRichPage[1];
            server.inTx(() -> {
                made[0] = server.trackerService.getRichPageManager().createRichPage().project("objs").spaceAndName("Specs", "Overview");
                made[0].setTitle("Valve overview");
                made[0].save();
                made[0].createAttachment("plan.txt", "Plan", content("the plan")).save();
            });
            return made[0].getUri();
        });

        // Read by URI alone, outside the transaction that made it.
        IRichPage page = (IRichPage) server.trackerService.getDataService().getInstance(uri);
        assertEquals("Valve overview", page.getTitle());
        assertEquals("Plan", page.getAttachment("plan.txt").getTitle());
    }
}
