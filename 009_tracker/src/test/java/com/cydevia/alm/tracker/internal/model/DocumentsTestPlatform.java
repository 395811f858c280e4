package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.builder.internal.LocalReportsRepository;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.BaselineFactory;
import com.cydevia.alm.tracker.internal.TestManagementService;
import com.cydevia.alm.tracker.internal.TestsConfigurationDataHandler;
import com.cydevia.alm.tracker.internal.WorkRecordFactory;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.CategoryFactory;
import com.cydevia.alm.tracker.internal.TimePointFactory;
import com.cydevia.alm.tracker.internal.baseline.BaselineJobUnitFactory;
import com.cydevia.alm.tracker.internal.testing.DeleteTestRunsJob;
import com.cydevia.alm.tracker.internal.testing.XUnitFileSimpleJobFactory;
import com.cydevia.alm.tracker.internal.workflow.ContributionHolder;
import com.cydevia.alm.tracker.internal.workflow.ContributionsManager;
import com.cydevia.alm.tracker.internal.workflow.WorkflowConfigDataHandler;
import com.cydevia.alm.tracker.internal.workflow.WorkflowManager;
import com.cydevia.alm.tracker.internal.workreport.IReportsLocationHandler;
import com.cydevia.alm.tracker.internal.workreport.IWorkReportCreator;
import com.cydevia.alm.tracker.internal.workreport.WorkReportJobUnitFactory;
import com.cydevia.alm.tracker.internal.workreport.WorkReportManager;
import com.cydevia.alm.tracker.internal.workreport.WorkReportsLocationHandler;
import com.cydevia.alm.tracker.internal.workreport.excel.WorkReportCreator;
import com.cydevia.alm.tracker.spi.workflow.conditions.ApprovalStatusCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.AtLeastOneApprovedAndNooneDisapprovedCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.ContainsNoMatchingWorkItemsCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.FieldNonEmptyCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.LinkedWorkItemCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.LinkedWorkItemsStatusCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.RoleCondition;
import com.cydevia.alm.tracker.spi.workflow.functions.AddDefaultApprovals;
import com.cydevia.alm.tracker.spi.workflow.functions.AddDefaultSignersFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.ChangeFieldFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.ClearFieldFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.CreateLinkedWorkItemFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.ExecuteTest;
import com.cydevia.alm.tracker.spi.workflow.functions.ExecuteTestInTestRun;
import com.cydevia.alm.tracker.spi.workflow.functions.InvokeActionFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.LinkedWorkitemsFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.MarkWorkflowSignaturesAsObsoleteFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.ResetApprovalsStatus;
import com.cydevia.alm.tracker.spi.workflow.functions.ResetSignaturesVerdictFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.SetDateFunction;
import com.cydevia.alm.tracker.spi.workflow.signatures.AllPolicy;
import com.cydevia.alm.tracker.spi.workflow.signatures.AtLeastOnePolicy;
import com.cydevia.alm.tracker.spi.workflow.validators.FieldNotCleanValidator;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.tracker.workreport.IWorkReportManager;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.internal.PrototypeService;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.internal.JobService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.index.impl.Db;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Joins the workflow of part 009 on top of {@link TrackerTestPlatform} the way the start's Part009Documents does:
 * the workflow configurations of work items, documents and test runs, the contributions under their simple names
 * and a workflow manager with the transaction service, set on the tracker service. Once per test run.
 */
public final class DocumentsTestPlatform {

    /** As the start: the work items' workflow below a context's .cydevia folder. */
    public static final String WORKFLOW_FILE_WORK_ITEM = "tracker/workflow/workflow.xml";

    /**
     * Built once per JVM and shared by every test class that calls get(), so all registrations
     * below happen once per test run.
     */
    private static DocumentsTestPlatform instance;

    private final TrackerTestPlatform tracker;
    private final WorkflowManager workflowManager;
    private final IJobService jobService;

    private DocumentsTestPlatform() throws Exception {
        // The tracker platform comes first: everything below registers with its data service,
        // tracker service and platform.
        tracker = TrackerTestPlatform.get();
        IPlatform platform = PlatformContext.getPlatform();
        // as Part009: work records, categories
        tracker.dataService.registerPrototype("WorkRecord", new WorkRecordFactory());
        // Each WorkItem's "workRecords" are the WorkRecords whose "workItem" points at it.
        tracker.dataService.registerBackReference("WorkItem", "workRecords", "WorkRecord", "workItem");
        CategoryFactory categoryFactory = new CategoryFactory();
        // The category factory gets the tracker service before it is registered.
        categoryFactory.setTrackerService(tracker.trackerService);
        tracker.dataService.registerPrototype("Category", categoryFactory);
        // as Part009Documents: how a test run selects its test cases, Jericho logs through SLF4J, the fields of documents
        tracker.dataService.registerEnumFactory("testrun-selectTestCasesBy",
                (enumId, contextId) -> new RepoBasedEnumeration(platform.lookupService(IRepositoryConfigService.class),
                        TrackerTestPlatform.FIELDS_CONFIG_PATH, enumId, contextId) {
                    // Options of "testrun-selectTestCasesBy" are handed out as
                    // SelectTestCasesByOpt.
                    @Override
                    protected IEnumOption createTypedWrapper(IEnumOption option) {
                        return new SelectTestCasesByOpt(option);
                    }
                });
        // A static Jericho setting, so it applies to the whole JVM.
        net.htmlparser.jericho.Config.LoggerProvider = net.htmlparser.jericho.LoggerProvider.SLF4J;
        // DocumentsTest reads the structure link role through this key type, as an option of
        // "workitem-link-role".
        tracker.dataService.registerKeyType("Module", "structureLinkRole", TypeFactory.getInstance().getEnumType("workitem-link-role"));
        // as Part006 and Part009: the job service, and Guice's test management service (TrackerModule's binding),
        // which the contribution ExecuteTestInTestRun takes from the global injector
        try {
            // A job service registered earlier is kept; a new one is registered only when the
            // lookup throws because none is.
            platform.lookupService(IJobService.class);
        } catch (IllegalStateException notRegistered) {
            platform.registerService(IJobService.class, new JobService());
        }
        // the tests take this one: a test class run later may register a job service of its own
        jobService = platform.lookupService(IJobService.class);
        // as Part009Documents: the xUnit import job
        jobService.getJobUnitRepository().registerFactory(new XUnitFileSimpleJobFactory());
        // as Part009Documents: the tests configuration, in the configuration service the test management service reads,
        // and the test runs' workflow, which a test run reads as it sets its status
        RepositoryConfigService trackerConfigService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);
        // The tests configuration is read from "testing/<folder>/configuration.xml", taking the
        // folder name from TestManagementService.
        trackerConfigService.registerDataHandler(TestManagementService.TESTS_CONFIG,
                "testing/" + TestManagementService.TESTING_CONFIGURATION_FOLDER + "/configuration.xml", new TestsConfigurationDataHandler());
        // The test runs' workflow is registered here in the platform's configuration service, and
        // again at the end in the separate one.
        registerWorkflowConfig(trackerConfigService, "TestRun", "testing/configuration/workflow/workflow.xml");
        // as Part009Documents (and Part002 for the reports repository): work reports
        WorkReportsLocationHandler locationHandler = new WorkReportsLocationHandler();
        locationHandler.setProjectService(tracker.projectService);
        // Work reports are kept in the "rr" folder below the tracker's data folder.
        locationHandler.setReportsRepository(new LocalReportsRepository(new File(tracker.data, "rr")));
        platform.registerService(IReportsLocationHandler.class, locationHandler);
        WorkReportManager workReportManager = new WorkReportManager();
        workReportManager.setJobService(jobService);
        workReportManager.setLocationHandler(locationHandler);
        platform.registerService(IWorkReportManager.class, workReportManager);
        WorkReportCreator workReportCreator = new WorkReportCreator();
        workReportCreator.setTrackerService(tracker.trackerService);
        workReportCreator.setProjectService(tracker.projectService);
        workReportCreator.setExportHelper(new DefaultExportHelper());
        // Calendar.getInstance takes the default time zone and locale and the time of this
        // construction.
        workReportCreator.setCalendar(Calendar.getInstance());
        platform.registerService(IWorkReportCreator.class, workReportCreator);
        WorkReportJobUnitFactory workReport = new WorkReportJobUnitFactory();
        workReport.setTrackerService(tracker.trackerService);
        jobService.getJobUnitRepository().registerFactory(workReport);
        // The first three bindings hand Guice the services registered with the platform. The test
        // management service is bound as an eager singleton, so it is built when Guice takes these
        // modules.
        GuicePlatform.installModules(binder -> {
            binder.bind(IRepositoryConfigService.class).toProvider(new HiveMindProvider<>(IRepositoryConfigService.class));
            binder.bind(IJobService.class).toProvider(new HiveMindProvider<>(IJobService.class));
            binder.bind(ITrackerService.class).toProvider(new HiveMindProvider<>(ITrackerService.class));
            binder.bind(ITestManagementService.class).to(TestManagementService.class).asEagerSingleton();
        });
        // as Part009Documents: the job deleting test runs (its members from Guice)
        DeleteTestRunsJob deleteTestRuns = new DeleteTestRunsJob();
        // Only the project service is set by hand; the job's other members come from Guice.
        deleteTestRuns.setProjectService(tracker.projectService);
        jobService.getJobUnitRepository().registerFactory(deleteTestRuns);
        // as Part009Documents: the index's database (baselines ask it for history), the baselines
        GuicePlatform.installModules(binder -> binder.bind(IDb.class).toInstance(new Db()));
        tracker.dataService.registerPrototype("Baseline", new BaselineFactory());
        tracker.dataService.registerPrototype("TimePoint", new TimePointFactory());
        // The same data service also serves as persistence engine and, wrapped, as prototype
        // service.
        platform.registerService(IPersistenceEngine.class, tracker.dataService);
        platform.registerService(IPrototypeService.class, new PrototypeService(tracker.dataService));
        jobService.getJobUnitRepository().registerFactory(new BaselineJobUnitFactory());
        // The workflow configurations go to a configuration service of their own (same repository and contexts),
        // and the workflow manager reading them is set on the tracker only while a test class uses it: with them,
        // a work item whose type is set before its first save fails (its context id is still null), which the other
        // tests of the tracker do.
        RepositoryConfigService configService = new RepositoryConfigService(tracker.repositoryService,
                platform.lookupService(IContextService.class));
        registerWorkflowConfig(configService, "WorkItem", WORKFLOW_FILE_WORK_ITEM);
        registerWorkflowConfig(configService, "Module", "documents/workflow/workflow.xml");
        registerWorkflowConfig(configService, "TestRun", "testing/configuration/workflow/workflow.xml");
        workflowManager = new WorkflowManager(tracker.trackerService, configService, createContributionsManager());
        // The manager needs the tracker's transaction service.
        workflowManager.setTxService(tracker.txService);
    }

    /**
     * Synchronized so that test classes starting at the same time still build one instance.
     */
    public static synchronized DocumentsTestPlatform get() throws Exception {
        if (instance == null) {
            instance = new DocumentsTestPlatform();
        }
        return instance;
    }

    /** Sets the workflow manager of the start on the tracker service (and as IWorkflowManager); returns the one before. */
    public IWorkflowManager useWorkflow() {
        IWorkflowManager before = tracker.trackerService.getWorkflowManager();
        setWorkflowManager(workflowManager);
        return before;
    }

    /**
     * Both the tracker service and the platform get the same manager, so both lookups agree.
     */
    public void setWorkflowManager(IWorkflowManager manager) {
        tracker.trackerService.setWorkflowManager(manager);
        PlatformContext.getPlatform().registerService(IWorkflowManager.class, manager);
    }

    public com.cydevia.alm.tracker.internal.TrackerService trackerService() {
        return tracker.trackerService;
    }

    /** The job service the jobs of part 009 are registered with. */
    public IJobService jobService() {
        return jobService;
    }

    public WorkflowManager workflowManager() {
        return workflowManager;
    }

    public IProject createProject(String id) {
        return tracker.createProject(id);
    }

    public void writeRepoFile(String path, String content) {
        tracker.writeRepoFile(path, content);
    }

    public void inTx(Runnable action) {
        tracker.inTx(action);
    }

    public <T> T as(String userId, Callable<T> action) {
        return tracker.as(userId, action);
    }

    /** The enumeration file of a field in the project (options id:name, the first the default). */
    public void writeEnum(String projectId, String enumId, String... options) {
        StringBuilder xml = new StringBuilder("<enumeration>");
        for (int i = 0; i < options.length; i++) {
            String[] option = options[i].split(":");
            xml.append("<option id=\"").append(option[0]).append("\" name=\"").append(option[1]).append('"')
                    .append(i == 0 ? " default=\"true\"" : "").append("/>");
        }
        writeRepoFile("/" + projectId + "/.cydevia/" + TrackerTestPlatform.FIELDS_CONFIG_PATH + "/" + enumId + "-enum.xml",
                xml.append("</enumeration>").toString());
    }

    /**
     * The configuration id comes from WorkflowManager.getConfigId, so the workflow manager finds
     * each prototype's file under it.
     */
    private static void registerWorkflowConfig(RepositoryConfigService configService, String prototype, String file) {
        configService.registerDataHandler(WorkflowManager.getConfigId(prototype), file, new WorkflowConfigDataHandler());
    }

    private static ContributionsManager createContributionsManager() {
        ContributionsManager manager = new ContributionsManager();
        // Workflow configurations name each contribution by its simple class name, e.g.
        // "SetDateFunction".
        manager.setConditionsList(holders(ApprovalStatusCondition.class, AtLeastOneApprovedAndNooneDisapprovedCondition.class,
                ContainsNoMatchingWorkItemsCondition.class, FieldNonEmptyCondition.class, LinkedWorkItemCondition.class,
                LinkedWorkItemsStatusCondition.class, RoleCondition.class));
        manager.setFunctionsList(holders(AddDefaultApprovals.class, AddDefaultSignersFunction.class, ChangeFieldFunction.class,
                ClearFieldFunction.class, CreateLinkedWorkItemFunction.class, ExecuteTest.class, ExecuteTestInTestRun.class,
                InvokeActionFunction.class, LinkedWorkitemsFunction.class, MarkWorkflowSignaturesAsObsoleteFunction.class,
                ResetApprovalsStatus.class, ResetSignaturesVerdictFunction.class, SetDateFunction.class));
        manager.setValidatorsList(holders(FieldNotCleanValidator.class));
        manager.setSignaturePoliciesList(holders(AllPolicy.class, AtLeastOnePolicy.class));
        return manager;
    }

    private static List<ContributionHolder> holders(Class<?>... classes) {
        List<ContributionHolder> result = new ArrayList<>();
        for (Class<?> clazz : classes) {
            ContributionHolder holder = new ContributionHolder();
            // Every holder gets the prototype "*" and its class's simple name.
            holder.setPrototype("*");
            holder.setName(clazz.getSimpleName());
            holder.setClazz(clazz);
            result.add(holder);
        }
        return result;
    }
}
