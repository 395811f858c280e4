package com.cydevia.alm.tracker.internal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.IActivitySource;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.internal.guice.ActivityModule;
import com.cydevia.alm.tracker.internal.model.TrackerTestAccess;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.internal.JobService;
import com.cydevia.platform.jobs.internal.guice.JobContribution;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The activity stream as the start (server Part009Activity) joins it: ActivityModule, the service and the cleaner job. */
public class ActivityStreamTest {

    private static IProject project;
    private static IActivityStreamService service;
    private static IJobService jobService;

    @BeforeClass
    public static void join() throws Exception {
        project = TrackerTestAccess.createProject("acts");
        IPlatform platform = PlatformContext.getPlatform();
        // Set before the module is installed, so each run indexes activities in a new temporary
        // directory.
        System.setProperty("index.activities", Files.createTempDirectory("alm-activities").toString());
        // As the start (Part006, Part002) registers them, unless another test of this run did.
        registerIfAbsent(platform, ClusterService.class, new ClusterService());
        jobService = registerIfAbsent(platform, IJobService.class, new JobService());
        // The test platform binds the project service for Guice, as Part009 does.
        Injector injector = GuicePlatform.installModules(new ActivityModule());
        service = injector.getInstance(IActivityStreamService.class);
        // Registers the factories of the module's job contributions, so that "activityCleanerJob"
        // can be looked up below.
        for (JobContribution c : injector.getInstance(Key.get(new TypeLiteral<Set<JobContribution>>() {
        }))) {
            jobService.getJobUnitRepository().registerFactory(injector.getInstance(c.getFactoryClass()));
        }
        // publishActivity refuses an activity of a source that is not registered, so this must
        // come before any publishing.
        service.registerSource(new Source());
    }

    @Test
    public void activitiesArePublishedFoundAndCleanedByTheJob() throws Exception {
        long now = System.currentTimeMillis();
        // Three days old, past the two-day limit of Source, so the cleaner job removes it; the
        // activity of now stays.
        service.publishActivity(activity("1", "Pump checked", new Date(now - TimeUnit.DAYS.toMillis(3))));
        service.publishActivity(activity("2", "Valve replaced", new Date(now)));

        List<Activity> all = TrackerTestAccess.as("admin", () -> service.listProjectActivities("acts", null, 10));
        // Newest first, so "2" comes before "1".
        assertEquals(Arrays.asList("2", "1"), ids(all));
        assertEquals("Valve replaced", all.get(0).getInfo().convertToPlainText().getContent());
        assertEquals("WI-2", all.get(0).getCustomValues().get("id").getValue());
        assertEquals(project.getContextId(), all.get(0).getContextId());
        // The lower-case query finds "Pump checked".
        assertEquals(Arrays.asList("1"), ids(TrackerTestAccess.as("admin", () -> service.listProjectActivities("acts", "pump", 10))));
        // The NOT query leaves out the activity whose info holds "Valve".
        assertEquals(Arrays.asList("1"), ids(TrackerTestAccess.as("admin", () -> service.listProjectActivities("acts", "NOT valve", 10))));

        IJobUnitFactory cleaner = jobService.getJobUnitRepository().getJobUnitFactory("activityCleanerJob");
        IJob job = jobService.getJobManager().spawnJob(cleaner.createJobUnit("activityCleanerJob"), null);
        job.schedule();
        // join waits for the job to end, so its status and the cleaned index can be checked.
        job.join();

        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        // the source keeps activities for 2 days
        assertEquals(Arrays.asList("2"), ids(TrackerTestAccess.as("admin", () -> service.listProjectActivities("acts", null, 10))));
    }

    @Test
    public void activityOfAnUnknownSourceAndAQueryThatCannotBeParsedAreRefused() throws Exception {
        // No source with the id "build" is registered.
        Activity unknown = new Activity("build", "9", "build", project.getContextId(), "updated", Text.plain("Build failed"), new Date(),
                "admin", null, null);
        try {
            service.publishActivity(unknown);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown source: build", e.getMessage());
        }
        try {
            // The unbalanced parenthesis makes the query unparseable.
            TrackerTestAccess.as("admin", () -> service.listProjectActivities("acts", "type:(updated", 10));
            fail();
        } catch (UserFriendlyRuntimeException e) {
            // the message names the query as run: the user's query within the visible projects
            assertTrue(e.getMessage(), e.getMessage().contains(" (type:(updated) AND (project:\"acts\""));
        }
    }

    private static <T> T registerIfAbsent(IPlatform platform, Class<T> type, T service) {
        try {
            return platform.lookupService(type);
        } catch (IllegalStateException notRegistered) {
            platform.registerService(type, service);
            return service;
        }
    }

    private static Activity activity(String id, String info, Date timestamp) {
        return new Activity("wi", id, "wi", project.getContextId(), "updated", Text.plain(info), timestamp, "admin", null,
                Collections.singletonMap("id", new ActivityCustomValue("WI-" + id)));
    }

    private static List<String> ids(List<Activity> activities) {
        String[] ids = new String[activities.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = activities.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    /** A source of work item activities that keeps them for 2 days. */
    private static final class Source implements IActivitySource {

        @Override
        public String getId() {
            return "wi";
        }

        @Override
        public String getPrefix() {
            return "wi";
        }

        @Override
        public List<String> getTypes() {
            return Collections.singletonList("updated");
        }

        @Override
        public boolean canCurrentUserReadActivity(Activity activity) {
            return true;
        }

        @Override
        public boolean canCurrentUserAddComment(Activity activity) {
            return false;
        }

        @Override
        public boolean canComment() {
            return false;
        }

        @Override
        public List<ActivityComment> getComments(Activity activity) {
            // canComment is false, so there are no comments to return.
            return null;
        }

        @Override
        public void addComment(Activity activity, Text comment) {
        }

        /**
         * Every type is kept for two days; getHistoryLimitCount returns null, so there is no count
         * limit.
         */
        @Override
        public Integer getHistoryLimitDays(String type) {
            return 2;
        }

        @Override
        public Integer getHistoryLimitCount(String type) {
            return null;
        }

        @Override
        public void registered(IActivityStreamService activityStreamService) {
        }
    }
}
