package com.cydevia.alm.tracker.internal.baseline;

import static org.junit.Assert.assertEquals;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IBaselinesManager;
import com.cydevia.alm.tracker.internal.model.DocumentsTestPlatform;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IBaseline;
import com.cydevia.alm.tracker.model.IModificationDiff;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Baselines of a project, by its baselines manager as the start joins it. */
public class BaselinesTest {

    private static DocumentsTestPlatform platform;
    private static IProject project;

    @BeforeClass
    public static void createProject() throws Exception {
        // The platform is shared, and the project is created once for the tests of this class.
        platform = DocumentsTestPlatform.get();
        project = platform.createProject("bases");
    }

    @Test
    public void baselineIsCreatedAtARevisionAndFoundByIt() {
        IBaselinesManager manager = platform.trackerService().getTrackerProject(project).getBaselinesManager();
        platform.as("admin", () -> {
            // The baseline is created and saved in one transaction as admin, at revision "5",
            // which is the key getRevisionBaseline looks up.
            platform.inTx(() -> manager.createBaseline("Release 1", "first release", "5",
                    platform.trackerService().getProjectsService().getUser("admin")).save());
            return null;
        });

        // Only this test creates baselines in "bases"; the compare test uses its own project, so
        // the count stays 1.
        assertEquals(1, manager.getBaselines().size());
        IBaseline baseline = manager.getRevisionBaseline("5");
        assertEquals("Release 1", baseline.getName());
        assertEquals("first release", baseline.getDescription());
        assertEquals("admin", baseline.getAuthor().getId());
    }

    @Test
    public void compareJobReportsAChangeBetweenTwoBaselines() throws Exception {
        IProject compared = platform.createProject("compared");
        IBaselinesManager manager = platform.trackerService().getTrackerProject(compared).getBaselinesManager();
        IUser admin = platform.trackerService().getProjectsService().getUser("admin");
        // One-element arrays let the lambdas below assign the work item and the baselines.
        IWorkItem[] item = new IWorkItem[1];
        IBaseline[] baselines = new IBaseline[2];
        IJobService jobService = platform.jobService();
        IJob job = platform.as("admin", () -> {
            platform.inTx(() -> {
                item[0] = platform.trackerService().createWorkItem(compared);
                item[0].setTitle("Login");
                item[0].save();
            });
            // Each baseline runs in its own transaction after the save, so getLastRevision is the
            // revision of that save and the two baselines differ by the title change.
            platform.inTx(() -> (baselines[0] = manager.createBaseline("Before", "", item[0].getLastRevision(), admin)).save());
            platform.inTx(() -> {
                item[0].setTitle("Login with single sign-on");
                item[0].save();
            });
            platform.inTx(() -> (baselines[1] = manager.createBaseline("After", "", item[0].getLastRevision(), admin)).save());
            IBaselineJobUnit unit = (IBaselineJobUnit) jobService.getJobUnitRepository().getJobUnitFactory(IBaselineJobUnit.JOB_NAME)
                    .createJobUnit("compare");
            unit.setProject(compared);
            unit.setFirstRevision(baselines[0].getBaseRevision());
            unit.setSecondRevision(baselines[1].getBaseRevision());
            unit.setAuthor(admin);
            // The job is spawned and scheduled as admin, the author set on the unit.
            IJob spawned = jobService.getJobManager().spawnJob(unit, null);
            spawned.schedule();
            return spawned;
        });
        job.join();
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());

        // the saved report holds the work item's changed title
        List<?> reports = ComparisonReport.listReports(compared, platform.trackerService());
        assertEquals(1, reports.size());
        Set<?> modified = ((ComparisonReport) reports.get(0)).getTheDiff().getWorkItemDiff().getModifiedDiffs();
        assertEquals(1, modified.size());
        IModificationDiff diff = (IModificationDiff) modified.iterator().next();
        assertEquals(item[0].getId(), ((IWorkItem) diff.getObject()).getId());
        // The title is the only field changed between the two revisions, so it is the first delta.
        IFieldDiff title = diff.getDeltas()[0];
        assertEquals("title", title.getFieldName());
        assertEquals("Login", title.getBefore());
        assertEquals("Login with single sign-on", title.getAfter());
    }
}
