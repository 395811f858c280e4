package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.checker.internal.CheckerJobUnitFactory;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "checker" job of part 003 as the start joins it, run in a project's scope. */
public class Part003Test {

    /**
     * Shared by every test in the class, so the checker also runs over what the other tests leave
     * in the fixture.
     */
    private static TrackerServerFixture server;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-003-test");
        project = server.createProject("checked");
        server.writeEnumeration("checked", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        server.writeEnumeration("checked", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        // Saving needs an admin user and a transaction; the transaction is opened inside the admin
        // call.
        server.asAdmin(() -> {
            server.inTx(() -> server.saveWorkItem(project, "CHK-1", "Checked", "task"));
            return null;
        });
    }

    private static IJob runChecker(IProject scope) throws Exception {
        IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
        IJob job = server.asAdmin(() -> {
            IJobUnit unit = jobService.getJobUnitRepository().getJobUnitFactory(CheckerJobUnitFactory.FACTORY_NAME).createJobUnit("check");
            // The scope is the project's context, looked up by its context id; it decides which
            // project is checked and whose activity stream the job stands in.
            unit.setScope(PlatformContext.getPlatform().lookupService(IContextService.class).getContextforId(scope.getContextId()));
            IJob spawned = jobService.getJobManager().spawnJob(unit, null);
            spawned.schedule();
            return spawned;
        });
        // join blocks until the job has ended, so getStatus reads the final status and not that of
        // a running job.
        job.join();
        return job;
    }

    /** A project whose work item is stored consistently and found by the index: no errors, warnings or infos. */
    @Test
    public void checkerFindsNothingInAConsistentProject() throws Exception {
        IJob job = runChecker(project);
        // The status message serves as the assertion message, so a failed run shows what the
        // checker reported.
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        assertEquals("core.job.checker.info.summary.errorsWarningsInfos 0, 0, 0", job.getStatus().getMessage());
    }

    /** A work item with a comment: its newest version in the history holds the comment too, so nothing is found. */
    @Test
    public void checkerFindsNothingInAProjectWithAComment() throws Exception {
        IProject commented = server.createProject("commented");
        server.writeEnumeration("commented", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        server.writeEnumeration("commented", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        server.asAdmin(() -> {
            server.inTx(() -> server.saveWorkItem(commented, "CMT-1", "Commented", "task"));
            server.inTx(() -> server.trackerService.getWorkItem("commented", "CMT-1").createComment(Text.plain("Done?")).save());
            return null;
        });
        IJob job = runChecker(commented);
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        assertEquals("core.job.checker.info.summary.errorsWarningsInfos 0, 0, 0", job.getStatus().getMessage());
    }

    /** A root job run in a project's scope stands in the project's activity stream, started and finished. */
    @Test
    public void jobStandsInTheProjectsActivityStream() throws Exception {
        IJob job = runChecker(project);
        List<String> types = new ArrayList<>();
        for (Activity activity : server.asAdmin(() -> PlatformContext.getPlatform().lookupService(IActivityStreamService.class)
                .listProjectActivities("checked", null, 10))) {
            // Other tests run the checker on the same project, so activities are kept only if
            // their source is "jobs" and their id ends in this job's id.
            if ("jobs".equals(activity.getSourceId()) && activity.getId().endsWith("/" + job.getId())) {
                types.add(activity.getType());
            }
        }
        // The expected order is newest first: finished before started.
        assertEquals("[finished, started]", types.toString());
    }

    /**
     * A work item changed in the repository outside the server (its updated date an hour before the change): found at
     * the first check (a warning) and again after its caches are cleared (an error), so the job fails.
     */
    @Test
    public void checkerFailsOnAWorkItemOlderThanItsNewestRevision() throws Exception {
        IProject stale = server.createProject("stale");
        server.writeEnumeration("stale", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        server.writeEnumeration("stale", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
        server.asAdmin(() -> {
            server.inTx(() -> server.saveWorkItem(stale, "STL-1", "Stale", "task"));
            return null;
        });
        ILocation file = server.trackerService.getWorkItem("stale", "STL-1").getLocation();
        IRepositoryConnection connection = server.repositoryService.getConnection(file);
        String xml = new String(connection.getContent(file).readAllBytes(), StandardCharsets.UTF_8);
        // Group 1 keeps the markup up to the closing '>' of the element with id "updated" and
        // group 2 takes its digits, so the replacement changes only the number.
        Matcher updated = Pattern.compile("(id=\"updated\"[^>]*>)([0-9]+)").matcher(xml);
        assertTrue(updated.find());
        // Writing through the repository connection goes around the tracker service, so the stored
        // updated value drops by 3600000 ms (one hour), e.g. 1700003600000 becomes 1700000000000,
        // while the newest revision stays where it was.
        connection.setContent(file, new ByteArrayInputStream(
                updated.replaceFirst("$1" + (Long.parseLong(updated.group(2)) - 3600000)).getBytes(StandardCharsets.UTF_8)));

        IJob job = runChecker(stale);
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, job.getStatus().getType());
        // The counts are errors, warnings and infos in that order: one warning from the first
        // check and one error after the caches are cleared.
        assertEquals("core.job.checker.info.summary.errorsWarningsInfos 1, 1, 0", job.getStatus().getMessage());
    }
}
