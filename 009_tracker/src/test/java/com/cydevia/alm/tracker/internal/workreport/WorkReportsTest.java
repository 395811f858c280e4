package com.cydevia.alm.tracker.internal.workreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.internal.model.DocumentsTestPlatform;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workreport.IReport;
import com.cydevia.alm.tracker.workreport.IWorkReportManager;
import com.cydevia.alm.tracker.workreport.WorkReportConfiguration;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;
import com.cydevia.platform.persistence.WrapperException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

/** Work reports over a date range, by the job tracker.workreport as the start joins it. */
public class WorkReportsTest {

    /**
     * Shared by every test and created once in createProject, so work items from all tests pile up
     * in the same project.
     */
    private static DocumentsTestPlatform platform;
    private static IProject project;

    @BeforeClass
    public static void createProject() throws Exception {
        platform = DocumentsTestPlatform.get();
        project = platform.createProject("reports");
        platform.writeEnum("reports", "type", "task:Task");
    }

    @Test
    public void workReportJobIsRefusedWithoutLicence() throws Exception {
        IWorkReportManager manager = PlatformContext.getPlatform().lookupService(IWorkReportManager.class);
        try {
            // Goes through the manager, unlike runReport, so the job unit's licence check runs.
            // The refusal comes back as a WrapperException wrapping the licence error.
            platform.as("admin", () -> manager.startWorkReport("refused.xml", false, configuration("2026-01-01", "2026-01-31")));
            fail("a work report job was spawned without licence");
        } catch (WrapperException expected) {
            // the job unit's activation refuses it before the job is spawned
            assertEquals("license.featureNotAvailable", expected.getCause().getMessage());
        }
    }

    @Test
    public void workReportSumsTheWorkRecordsOfThePeriod() throws Exception {
        platform.as("admin", () -> {
            // Items and work records are saved in one transaction, so the report sees all of them
            // or none.
            platform.inTx(() -> {
                IWorkItem task = platform.trackerService().createWorkItem(project);
                task.setValue("id", "RE-1");
                task.setTitle("Paint the fence");
                task.save();
                // Only this 3-hour record falls in the January range. The 5-hour March record must
                // stay out of the sum.
                task.createWorkRecord(platform.trackerService().getProjectsService().getUser("admin"), date("2026-01-10"),
                        DurationTime.fromHours(3)).save();
                task.createWorkRecord(platform.trackerService().getProjectsService().getUser("admin"), date("2026-03-10"),
                        DurationTime.fromHours(5)).save();
            });
            return null;
        });
        // the licence check is in activate(): the runs begin behind it
        IJobStatus status = runReport("january.xml");

        // The status message is the assertion message, so a failed run shows its reason.
        assertEquals(status.getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, status.getType());
        IReport report = PlatformContext.getPlatform().lookupService(IWorkReportManager.class).getWorkReport(project.getContextId(), "january.xml");
        String content;
        try (InputStream in = report.getContent()) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // the hours of January alone: 3 of the 8 recorded
        assertTrue(content, content.contains("<Data ss:Type=\"Number\">3.0</Data>"));
        // a report of the same name is not overwritten unless asked
        IJobStatus again = runReport("january.xml");
        // A repeat run with the same file name ends FAILED rather than throwing.
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, again.getType());
        assertEquals("Work report already exists: january.xml", again.getMessage());
    }

    @Test
    public void workReportWithOpenEndCountsFromItsStart() throws Exception {
        platform.as("admin", () -> {
            platform.inTx(() -> {
                IWorkItem task = platform.trackerService().createWorkItem(project);
                task.setValue("id", "RE-2");
                task.setTitle("Mow the lawn");
                task.save();
                task.createWorkRecord(platform.trackerService().getProjectsService().getUser("admin"), date("2026-05-10"),
                        DurationTime.fromHours(2)).save();
                task.createWorkRecord(platform.trackerService().getProjectsService().getUser("admin"), date("2026-07-10"),
                        DurationTime.fromHours(4)).save();
            });
            return null;
        });
        // Both dates are set first, then the end is cleared. With no end the period is open:
        // July's 4 hours count and May's 2 hours do not.
        WorkReportConfiguration config = configuration("2026-07-01", "2026-07-01");
        config.setPeriodEnd(null);
        // Limits the report to RE-2, so work items that other tests left in the shared project
        // stay out.
        config.setWorkItems(platform.trackerService().queryWorkItems("id:RE-2", null));
        IJobStatus status = runReport("july.xml", config);
        assertEquals(status.getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, status.getType());

        String content;
        try (InputStream in = PlatformContext.getPlatform().lookupService(IWorkReportManager.class)
                .getWorkReport(project.getContextId(), "july.xml").getContent()) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(content, content.contains("<Data ss:Type=\"Number\">4.0</Data>"));
    }

    /**
     * The default period is January 2026, both ends inclusive as the first test expects.
     */
    private static IJobStatus runReport(String fileName) {
        return runReport(fileName, configuration("2026-01-01", "2026-01-31"));
    }

    /**
     * Creates and runs the job unit directly in this thread as admin. This skips the manager's
     * start and its licence check, so it works without a licence.
     */
    private static IJobStatus runReport(String fileName, WorkReportConfiguration config) {
        IJobService jobService = platform.jobService();
        return platform.as("admin", () -> {
            WorkReportJobUnitFactory.WorkReportJobUnit unit = (WorkReportJobUnitFactory.WorkReportJobUnit) jobService
                    .getJobUnitRepository().getJobUnitFactory(WorkReportJobUnitFactory.FACTORY_NAME).createJobUnit("report");
            unit.setFileNameNoPattern(fileName);
            unit.setWorkReportConfiguration(config);
            return unit.run(new NullProgressMonitor());
        });
    }

    private static WorkReportConfiguration configuration(String start, String end) {
        WorkReportConfiguration config = new WorkReportConfiguration("Hours", null);
        config.setContextId(project.getContextId());
        config.setPeriodStart(date(start).getDate());
        config.setPeriodEnd(date(end).getDate());
        config.setIncludeTimeline(false);
        return config;
    }

    /**
     * Takes yyyy-MM-dd. Any other form throws DateTimeParseException.
     */
    private static DateOnly date(String isoDate) {
        return new DateOnly(LocalDate.parse(isoDate));
    }
}
