package com.cydevia.alm.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import org.junit.Test;

/** The project.management job, run through the job manager, marks an existing folder as project. */
public class ProjectManagementJobTest {

    @Test
    public void jobMarksFolderAsProject() throws Exception {
        TestPlatform platform = TestPlatform.get();
        // Gives the folder content first, so the job marks a folder that already exists instead of
        // creating one.
        platform.writeRepoFile("/Existing/notes.txt", "kept");
        ILocation location = Location.getLocationWithRepository("default", "/Existing");

        // The job is built and scheduled as admin; join below then waits for it outside that
        // subject.
        IJob job = platform.as("admin", () -> {
            IProjectManagementJobUnit unit = (IProjectManagementJobUnit) platform.jobService.getJobUnitRepository()
                    .getJobUnitFactory(IProjectManagementJobUnit.JOB_NAME).createJobUnit("Mark Existing");
            unit.setProject("existing");
            unit.setLocation(location);
            unit.setMark(true);
            IJob spawned = platform.jobService.getJobManager().spawnJob(unit, null);
            spawned.schedule();
            return spawned;
        });
        // Waits until the job has finished, since it runs asynchronously after schedule.
        job.join();

        // The job's status message is the assertion message, so a failure shows why the job
        // failed.
        assertEquals(String.valueOf(job.getStatus().getMessage()), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        assertFalse(platform.projectService.getProject("existing").isUnresolvable());
        assertEquals(location, platform.projectService.getProject("existing").getLocation());
    }
}
