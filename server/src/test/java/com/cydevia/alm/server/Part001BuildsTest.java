package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.ui.client.builds.BuilderService;
import com.cydevia.alm.ui.client.jobs.JobsService;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.tracker.ActivityDataService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.JobSchedule;
import com.cydevia.platform.jobs.scheduler.internal.JobSchedulerService;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJobSchedule;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.monitor.internal.shared.jobs.JobsTreeData;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A project's builds, the jobs that run them, its reports and its activity stream, called as the client calls them. */
public class Part001BuildsTest {

    /** The template TrackerServerFixture.createProject makes projects from. */
    private static final String TEMPLATE = "/.cydevia/projects/templates/empty/";

    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
        rpc = GwtRpc.start("alm-001-builds-test");
        // Written before createProject, because the project's files are made from the template
        // when it is created; the pom gives the project its one build artifact.
        rpc.server.writeRepoFile(TEMPLATE + "pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>test</groupId>"
                + "<artifactId>app</artifactId><version>1.0</version><packaging>pom</packaging></project>");
        // Kept in the alm.data directory, so the property must already be set when this runs. The
        // local repository is an absolute path under target.
        File settings = new File(System.getProperty("alm.data"), "settings.xml");
        Files.write(settings.toPath(), ("<settings><localRepository>" + new File("target/maven2-repo").getAbsolutePath()
                + "</localRepository></settings>").getBytes(StandardCharsets.UTF_8));
        rpc.server.writeRepoFile(TEMPLATE + ".cydevia/builder/build.properties", "cydevia.build.maven.executor=embedded\n"
                + "cydevia.build.maven.settings.location=" + settings.getAbsolutePath().replace('\\', '/') + "\ncydevia.build.goals=validate\n");
        rpc.server.createProject("app");
    }

    /**
     * Two builds of the project's artifact run as master.build jobs, listed by the jobs service in the project's scope;
     * a finished job stays as it ended when cancelled; only the finished jobs the client saw finish (before its data's
     * time) are removed.
     */
    @Test
    public void buildsRunAsJobsListedAndRemoved() throws Exception {
        BuilderService builder = rpc.service(BuilderService.class);
        ArrayList<JSBuildArtifact> artifacts = builder.getBuildArtifacts("app");
        assertEquals(1, artifacts.size());
        builder.createBuild(artifacts.get(0).getUri(), "_default", null, false);
        builder.createBuild(artifacts.get(0).getUri(), "_default", null, false);
        waitForJobs();

        JobsService jobs = rpc.service(JobsService.class);
        JobsTreeData listed = jobs.getJobs(new ProjectScope("app"), null, null, 10);
        List<String> names = new ArrayList<>();
        for (JSJob job : listed.jobs) {
            names.add(job.getValue(JSJob.KEY_UNIT_NAME) + ":" + job.getValue(JSJob.KEY_STATUS));
        }
        // (with the jobs of the other tests where they ran first)
        assertTrue(names.toString(), java.util.Collections.frequency(names, "Default build of test:app:OK") >= 2);

        // The job is finished already, so cancelling leaves it as it ended and listed.
        jobs.cancelJob(listed.jobs.get(0).getId());
        // A time of 0 removes only jobs the client saw finish before 0, that is none, so the count
        // stays the same.
        jobs.removeFinishedJobs(new ProjectScope("app"), 0);
        assertEquals(names.size(), jobs.getJobs(new ProjectScope("app"), null, null, 10).jobs.size());
        // The current time covers every finished job, so the scope's list ends up empty.
        jobs.removeFinishedJobs(new ProjectScope("app"), System.currentTimeMillis());
        assertEquals(0, jobs.getJobs(new ProjectScope("app"), null, null, 10).jobs.size());
    }

    /** The builds table of a project's scope lists only its builds, also for a query with an OR (another project's build left out). */
    @Test
    public void buildsOfTheScopeOnly() throws Exception {
        rpc.server.createProject("other");
        BuilderService builder = rpc.service(BuilderService.class);
        builder.createBuild(builder.getBuildArtifacts("other").get(0).getUri(), "_default", null, false);
        // Each build has finished before the next starts and before the query.
        waitForJobs();
        builder.createBuild(builder.getBuildArtifacts("app").get(0).getUri(), "_default", null, false);
        waitForJobs();

        ArrayList<String> builds = builder.queryBuilds(new ProjectScope("app"), "buildDescriptorName:_default", "", new ArrayList<>(), 0, true).remainingItemUris;
        assertTrue(builds.toString(), !builds.isEmpty());
        // An OR of the same term must give the same list, with the other project's build still
        // left out.
        assertEquals(builds, builder.queryBuilds(new ProjectScope("app"), "buildDescriptorName:_default OR buildDescriptorName:_default", "",
                new ArrayList<>(), 0, true).remainingItemUris);
    }

    /** The schedules of the project's scope (of two jobs; another project's left out); one of them run now. */
    @Test
    public void schedulesRunNow() throws Exception {
        // Cast to the implementation for addJobSchedule.
        JobSchedulerService scheduler = (JobSchedulerService) PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);
        // Quartz-style cron expressions: daily at 01:00 and 02:00, so neither schedule fires
        // during the test. It runs only through sheduleNow. The last argument is shown as the
        // disabled flag (Check:true).
        scheduler.addJobSchedule(new JobSchedule(new JobExecutionRequest("cydevia.jobs.refresh.enumeration", "Refresh", scope("project:app")), "0 0 1 * * ?", false));
        scheduler.addJobSchedule(new JobSchedule(new JobExecutionRequest("checker", "Check", scope("project:app")), "0 0 2 * * ?", true));
        // Scheduled for project "other", so it must be left out of app's list.
        scheduler.addJobSchedule(new JobSchedule(new JobExecutionRequest("checker", "Check other", scope("project:other")), "0 0 2 * * ?", false));

        JobsService jobs = rpc.service(JobsService.class);
        ArrayList<JSJobSchedule> schedules = jobs.getJobSchedules(new ProjectScope("app"));
        List<String> names = new ArrayList<>();
        for (JSJobSchedule schedule : schedules) {
            names.add(schedule.getValue(JSJobSchedule.KEY_LABEL) + ":" + schedule.getValue(JSJobSchedule.KEY_DISABLED));
        }
        // The list follows the order the schedules were added in.
        assertEquals("[Refresh:false, Check:true]", names.toString());
        // The service takes an ArrayList, and subList only returns a view of the list, so it is
        // copied.
        jobs.sheduleNow(new ProjectScope("app"), new ArrayList<>(schedules.subList(0, 1)));
        waitForJobs();
        List<String> run = new ArrayList<>();
        for (JSJob job : jobs.getJobs(new ProjectScope("app"), null, null, 10).jobs) {
            run.add(job.getValue(JSJob.KEY_UNIT_NAME) + ":" + job.getValue(JSJob.KEY_STATUS));
        }
        assertTrue(run.toString(), run.contains("Refresh:OK"));
        // Only the first schedule was run, so no Check job has ended OK.
        assertTrue(run.toString(), !run.contains("Check:OK"));
    }

    private static Map<String, Object> scope(String jobScope) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("scope", jobScope);
        return parameters;
    }

    /** The project's activity stream after its builds: the build jobs' starts and ends; job activities take no comments. */
    @Test
    public void activitiesOfTheProject() throws Exception {
        BuilderService builder = rpc.service(BuilderService.class);
        builder.createBuild(builder.getBuildArtifacts("app").get(0).getUri(), "_default", null, false);
        waitForJobs();

        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("project", "app");
        parameters.put("activities", "jobs");
        ActivityDataService activities = rpc.service(ActivityDataService.class);
        String html = activities.renderActivities(new WikiMacro("activity-stream", parameters), null, 1, null);
        // Splitting on the marker gives one more piece than there are markers (two markers give 3
        // pieces). This holds because the html ends with show_more rather than a marker.
        assertEquals(html, 1, html.split("<div id=\"activity:").length - 1);
        // A limit of 1 leaves more activities to show, hence the show_more element.
        assertTrue(html, html.endsWith("<div id=\"show_more\"></div>"));
        html = activities.renderActivities(new WikiMacro("activity-stream", parameters), null, 10, null);
        assertTrue(html, html.split("<div id=\"activity:").length - 1 >= 2);
        assertTrue(html, html.contains("activity_stream_activity\">"));

        // The activity id is the text between "activity:" and the next quote.
        String id = html.substring(html.indexOf("activity:") + "activity:".length(), html.indexOf('"', html.indexOf("activity:")));
        try {
            activities.addComment(id, "Nice build");
            throw new AssertionError("commented a job's activity");
        } catch (GwtRpc.RpcFailure e) {
            assertTrue(e.getMessage(), e.getMessage().contains("MSG:"));
        }
    }

    /** The project's reports: the two its report definitions name, for its build artifact; who may read them. */
    @Test
    public void reports() {
        rpc.server.writeRepoFile("/app/.cydevia/reports/reports.xml", "<reports><report id=\"tests\" name=\"Tests\" path=\"tests/index.html\""
                + " calculation=\"tests\"/><report id=\"coverage\" name=\"Coverage\" path=\"coverage/index.html\" calculation=\"coverage\"/></reports>");
        ReportsDataService reports = rpc.service(ReportsDataService.class);
        List<String> ids = new ArrayList<>();
        for (List<ReportData> artifactReports : reports.getProjectReports(new PortalSiteContext(false, null, null, null, new ProjectScope("app"), null))
                .values()) {
            for (ReportData report : artifactReports) {
                ids.add(report.reportId);
            }
        }
        // The ids are in the order the report definitions list them.
        assertEquals("[tests, coverage]", ids.toString());
        assertTrue(reports.checkPolicy(new ProjectScope("app")).canRead);
    }

    private static void waitForJobs() throws InterruptedException {
        IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
        for (IJob job : jobService.getJobManager().getJobs()) {
            while (job.getStatus() == null) {
                Thread.sleep(100);
            }
        }
    }
}
