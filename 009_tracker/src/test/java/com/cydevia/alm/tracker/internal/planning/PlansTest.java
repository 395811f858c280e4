package com.cydevia.alm.tracker.internal.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.alm.builder.internal.BuilderService;
import com.cydevia.alm.builder.internal.LocalReportsRepository;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.internal.PlanFactory;
import com.cydevia.alm.tracker.internal.PlanRecordFactory;
import com.cydevia.alm.tracker.internal.PlanningManager;
import com.cydevia.alm.tracker.internal.model.DocumentsTestPlatform;
import com.cydevia.alm.tracker.internal.queries.PlanQueryExpander;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanRecord;
import com.cydevia.alm.tracker.model.IPlanStatistics;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.scheduler.internal.JobSchedulerService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.QueryExpanders;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.internal.customfields.CustomFieldsDataHandler;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.alm.tracker.internal.model.StatusOpt;
import com.cydevia.alm.tracker.internal.calendar.WorkingCalendarsDataHandler;
import com.cydevia.subterra.base.data.identification.IObjectResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plans by the planning manager, their statistics, and the live plan update job, as the start (Part009Documents) joins them. */
public class PlansTest {

    private static DocumentsTestPlatform platform;
    private static IProject project;
    private static PlanningManager planningManager;
    private static File reports;

    @BeforeClass
    public static void createProject() throws Exception {
        platform = DocumentsTestPlatform.get();
        project = platform.createProject("plans");
        // The casts below assume the platform's IDataService is the DataService implementation.
        IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
        // as Part009Documents: the plans' prototype, the planning manager and the live plan update jobs
        PlanFactory planFactory = new PlanFactory();
        planFactory.setTrackerService(platform.trackerService());
        ((DataService) dataService).registerPrototype("Plan", planFactory);
        // Records are registered under both "records.LIST" and "records", and as a list field.
        StructureRegistry.registerField("Plan", "records.LIST", "PlanRecord");
        StructureRegistry.registerField("Plan", "records", "PlanRecord");
        StructureRegistry.registerListField("Plan", "records");
        StructureRegistry.registerListField("Plan", "allowedTypes");
        StructureRegistry.registerFactory("PlanRecord", new PlanRecordFactory());
        TypeFactory types = TypeFactory.getInstance();
        ((DataService) dataService).registerKeyType("WorkItem", "assignee", types.getListType("assignee", types.getReferenceType("User")));
        ((DataService) dataService).registerKeyType("Plan", "status", types.getEnumType("plans/plan-status"));
        ((DataService) dataService).registerKeyType("Plan", "calculationType", types.getEnumType("plans/plan-calculation-type"));
        ((DataService) dataService).registerEnumFactory("plans/plan-status",
                (enumId, contextId) -> new RepoBasedEnumeration(PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class),
                        "tracker/fields", enumId, contextId) {
                    // Wraps every plan status option as a StatusOpt.
                    @Override
                    protected IEnumOption createTypedWrapper(IEnumOption option) {
                        return new StatusOpt(option);
                    }
                });
        // as Part009Import: the planning settings, the work items' planning constraints
        ((RepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class))
                .registerDataHandler("planning.config", "tracker/planning.xml", new DOMDataHandler());
        StructureRegistry.registerField("WorkItem", "planningConstraints", "PlanningConstraint");
        StructureRegistry.registerListField("WorkItem", "planningConstraints");
        // Both plan enumerations must exist before any plan is given a status or a calculation
        // type.
        platform.writeEnum("plans", "plans/plan-status", "open:Open", "inprogress:In Progress", "done:Done");
        platform.writeEnum("plans", "plans/plan-calculation-type", "timeBased:Time Based", "customFieldBased:Custom Field Based");
        // as Part009Activity: queries for the work items of plans
        QueryExpanders.register(new PlanQueryExpander());
        // as Part009Documents: the planning manager on the tracker service, the working calendars
        planningManager = new PlanningManager();
        // Must be set before any plan is created through the tracker service.
        platform.trackerService().setPlanningManager(planningManager);
        ((RepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class))
                .registerDataHandler("calendars.config", "tracker/calendars.xml", new WorkingCalendarsDataHandler());
        // as Part002: the builder service keeps the reports repository the live plan is written to
        reports = Files.createTempDirectory("rr").toFile();
        BuilderService builderService = new BuilderService();
        builderService.setReportsRepository(new LocalReportsRepository(reports));
        IJobService jobService = platform.jobService();
        UpdatePlanJobUnitFactory updatePlan = new UpdatePlanJobUnitFactory();
        updatePlan.setBuilderService(builderService);
        updatePlan.setSchedulerService(new JobSchedulerService(jobService,
                PlatformContext.getPlatform().lookupService(IContextService.class)));
        // The test looks this factory up by the name update.plan.
        jobService.getJobUnitRepository().registerFactory(updatePlan);
        UpdatePlanRefreshIndexJobUnitFactory refreshIndex = new UpdatePlanRefreshIndexJobUnitFactory();
        refreshIndex.setDataService(dataService);
        refreshIndex.setBuilderService(builderService);
        // The same data service also serves as the object resolver.
        refreshIndex.setObjectResolver((IObjectResolver) dataService);
        jobService.getJobUnitRepository().registerFactory(refreshIndex);
    }

    @Test
    public void planHoldsItsWorkItemsAndLivePlanUpdateRuns() throws Exception {
        // Filled inside the transaction and read after it, to compare ids.
        List<IWorkItem> items = new ArrayList<>();
        platform.as("admin", () -> {
            platform.inTx(() -> {
                for (String title : new String[] {"Login", "Logout"}) {
                    IWorkItem item = platform.trackerService().createWorkItem(project);
                    item.setTitle(title);
                    item.save();
                    items.add(item);
                }
                // The underscore matters: an id with a space is refused (see
                // planIdWithSpaceIsRefused).
                IPlan plan = planningManager.createPlan("plans", "Sprint_1");
                plan.setName("Sprint 1");
                for (IWorkItem item : items) {
                    plan.addRecord(item);
                }
                plan.save();
            });
            return null;
        });

        IPlan plan = planningManager.getPlan("plans", "Sprint_1", null);
        assertEquals("Sprint 1", plan.getName());
        List<IPlanRecord> records = plan.getRecords();
        assertEquals(2, records.size());
        // Records keep the order in which they were added.
        assertEquals(items.get(0).getId(), records.get(0).getItem().getId());
        assertEquals(items.get(1).getId(), records.get(1).getItem().getId());

        // update.plan plans the work items of all projects, writes the live plan and has the index refreshed
        IJobService jobService = platform.jobService();
        // Spawned and scheduled as admin; the lambda hands the job back so the test can wait on
        // it.
        IJob job = platform.as("admin", () -> {
            IJob spawned = jobService.getJobManager().spawnJob(
                    jobService.getJobUnitRepository().getJobUnitFactory("update.plan").createJobUnit("Live Plan Update"), null);
            spawned.schedule();
            return spawned;
        });
        job.join();
        // The job's status message is shown if the type is not OK.
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        String livePlan = new String(Files.readAllBytes(findLivePlan(reports).toPath()), StandardCharsets.UTF_8);
        assertTrue(livePlan, livePlan.contains(items.get(0).getId()));
    }

    @Test
    public void planStatisticsCountTheWorkItemsEstimatesAndTimeSpent() throws Exception {
        // The resolution enumeration is needed before an item can be set to fixed.
        platform.writeEnum("plans", "resolution", "fixed:Fixed");
        IPlan plan = platform.as("admin", () -> {
            IPlan created = planningManager.createPlan("plans", "Sprint_3");
            platform.inTx(() -> {
                // spent 2h, 3h remain; estimated 5h; resolved after 1d (8h) spent, 1h left
                IWorkItem spent = workItem("Spent", "2h", "3h", null);
                IWorkItem estimated = workItem("Estimated", null, null, "5h");
                IWorkItem resolved = workItem("Resolved", "1d", "1h", null);
                resolved.setEnumerationValue("resolution", "fixed");
                resolved.save();
                for (IWorkItem item : new IWorkItem[] {spent, estimated, resolved}) {
                    created.addRecord(item);
                }
                created.setEnumerationValue("calculationType", "timeBased");
                created.save();
                // starting the plan keeps the 10h spent so far, which done leaves out
                created.setEnumerationValue("status", "inprogress");
                created.save();
                // Raised after the plan started, so only this growth of 2h counts toward done.
                spent.setValue("timeSpent", DurationTime.fromString("4h"));
                spent.save();
            });
            return created;
        });

        assertEquals(3, plan.getResolvableItems().size());
        assertEquals(3, platform.trackerService().queryWorkItems("PLAN:(plans/Sprint_3)", null).size());
        IPlanStatistics statistics = plan.getStatistics();
        // Spent is now 12h (4h + 8h); less the 10h kept at the start, that leaves 2.
        assertEquals(2f, statistics.done(), 0.001f);
        // Remaining 3h plus the 5h initial estimate. The resolved item's 1h left is not counted.
        assertEquals(3f + 5f, statistics.todo(), 0.001f);
        assertEquals(1, statistics.numberOfResolved());
        assertEquals(2, statistics.numberOfUnresolved());
    }

    /**
     * A plan estimated by the project's integer custom field storyPoints (a custom-fields.xml of the project):
     * the values of resolved items are done, of unresolved ones to do; an item without a value counts the plan's
     * default estimate.
     */
    @Test
    public void customFieldBasedPlanStatisticsSumTheEstimationField() throws Exception {
        platform.writeEnum("plans", "resolution", "fixed:Fixed");
        // as Part009: the work items' custom fields configuration
        ((RepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class))
                .registerDataHandler("CustomFieldsConfig.WorkItem", "tracker/fields/custom-fields.xml", new CustomFieldsDataHandler());
        platform.writeRepoFile("/plans/.cydevia/tracker/fields/custom-fields.xml",
                "<fields><field id=\"storyPoints\" name=\"Story Points\" type=\"integer\"/></fields>");
        IPlan plan = platform.as("admin", () -> {
            IPlan created = planningManager.createPlan("plans", "Sprint_4");
            platform.inTx(() -> {
                IWorkItem open = workItem("Open", null, null, null);
                open.setValue("storyPoints", 3);
                open.save();
                IWorkItem resolved = workItem("Resolved", null, null, null);
                resolved.setValue("storyPoints", 8);
                resolved.setEnumerationValue("resolution", "fixed");
                resolved.save();
                IWorkItem unestimated = workItem("Unestimated", null, null, null);
                for (IWorkItem item : new IWorkItem[] {open, resolved, unestimated}) {
                    created.addRecord(item);
                }
                created.setEnumerationValue("calculationType", "customFieldBased");
                created.setEstimationField("storyPoints");
                created.setDefaultEstimate(2f);
                created.save();
            });
            return created;
        });

        IPlanStatistics statistics = plan.getStatistics();
        // Done is the resolved item's 8. To do is 3 plus the default estimate of 2 for the item
        // without a value.
        assertEquals(8f, statistics.done(), 0.001f);
        assertEquals(3f + 2f, statistics.todo(), 0.001f);
        assertEquals(1, statistics.numberOfResolved());
        assertEquals(2, statistics.numberOfUnresolved());
    }

    /**
     * A null string leaves the field null; other strings are parsed as durations such as "2h" or
     * "1d".
     */
    private static IWorkItem workItem(String title, String timeSpent, String remaining, String initial) {
        IWorkItem item = platform.trackerService().createWorkItem(project);
        item.setTitle(title);
        item.setValue("timeSpent", timeSpent == null ? null : DurationTime.fromString(timeSpent));
        item.setValue("remainingEstimate", remaining == null ? null : DurationTime.fromString(remaining));
        item.setValue("initialEstimate", initial == null ? null : DurationTime.fromString(initial));
        item.save();
        return item;
    }

    @Test
    public void intervalOverlappingTwoOthersMergesBoth() {
        IntervalCollection occupied = new IntervalCollection(0);
        occupied.addInterval(0, 10, "a");
        occupied.addInterval(20, 30, "b");
        // The interval 5-25 overlaps both 0-10 and 20-30; the result holds the tags of both, in
        // order.
        assertEquals(List.of("a", "b"), new ArrayList<>(occupied.addInterval(5, 25, "c")));
    }

    @Test
    public void planIdWithSpaceIsRefused() {
        try {
            planningManager.createPlan("plans", "Sprint 2");
            fail("a plan id with a space was taken");
        } catch (IllegalArgumentException expected) {
            // Only the start of the message is checked; it goes on after the id.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Could not create Plan because ID: Sprint 2 contains invalid character(s)"));
        }
    }

    /**
     * Depth-first search for the first live-plan.xml, or null if there is none. When listFiles
     * returns null, the directory is treated as empty.
     */
    private static File findLivePlan(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            File found = file.isDirectory() ? findLivePlan(file) : file.getName().equals("live-plan.xml") ? file : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
