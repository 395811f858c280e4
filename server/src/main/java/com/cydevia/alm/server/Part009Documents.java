package com.cydevia.alm.server;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITimePointsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.BaselineFactory;
import com.cydevia.alm.tracker.internal.BuildWorkItemLinkRoleEnumFactory;
import com.cydevia.alm.tracker.internal.PlanFactory;
import com.cydevia.alm.tracker.internal.PlanRecordFactory;
import com.cydevia.alm.tracker.internal.model.StatusOpt;
import com.cydevia.alm.tracker.internal.PlanningManager;
import com.cydevia.alm.tracker.internal.TestManagementService;
import com.cydevia.alm.tracker.internal.TestsConfigurationDataHandler;
import com.cydevia.alm.tracker.internal.TimePointFactory;
import com.cydevia.alm.tracker.internal.TimePointsManager;
import com.cydevia.alm.tracker.internal.TrackerService;
import com.cydevia.alm.tracker.internal.baseline.BaselineJobUnitFactory;
import com.cydevia.alm.tracker.internal.buildreports.BuildWorkItemReportsDataHandler;
import com.cydevia.alm.tracker.internal.calendar.WorkingCalendarsDataHandler;
import com.cydevia.alm.tracker.internal.model.signatures.SignatureStatesRefreshJob;
import com.cydevia.alm.tracker.internal.planning.UpdatePlanJobUnitFactory;
import com.cydevia.alm.tracker.internal.planning.UpdatePlanRefreshIndexJobUnitFactory;
import com.cydevia.alm.tracker.internal.testing.DeleteTestRunsJob;
import com.cydevia.alm.tracker.internal.testing.XUnitFileSimpleJobFactory;
import com.cydevia.alm.tracker.internal.variantmanagement.VariantManagementJob;
import com.cydevia.alm.tracker.internal.variantmanagement.VariantManagementService;
import com.cydevia.alm.tracker.spi.variantmanagement.DummyVariantManagementProvider;
import com.cydevia.alm.tracker.spi.variantmanagement.IVariantManagementProvider;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementService;
import com.cydevia.alm.tracker.internal.workflow.ContributionHolder;
import com.cydevia.alm.tracker.internal.workflow.ContributionsManager;
import com.cydevia.alm.tracker.internal.workflow.WorkflowConfigDataHandler;
import com.cydevia.alm.tracker.internal.workflow.WorkflowManager;
import com.cydevia.alm.tracker.internal.exporters.DefaultExportHelper;
import com.cydevia.alm.tracker.internal.model.SelectTestCasesByOpt;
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
import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.internal.PrototypeService;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.index.impl.Db;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.google.inject.Key;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins part 009_tracker (documents, baselines, planning, testing, workflow, work reports, calendars,
 * variant management) to the host stand-in: creates its classes and registers them where the tracker and the
 * host look them up. Runs after Part009, which registers the tracker service.
 */
final class Part009Documents {

    private static final Logger log = Logger.getLogger(Part009Documents.class);

    /** Configuration files below a context's .cydevia folder (the locations the administration pages name). */
    static final String CALENDARS_FILE = "tracker/calendars.xml";
    static final String BUILD_WORK_ITEM_REPORTS_FILE = "builder/workitem-reports.xml";
    /** The enumeration of the roles of a build's linked work items (no file names it; its options come from the reports). */
    static final String BUILD_WORK_ITEM_LINK_ROLE_ENUM_ID = "build-workitem-link-role";
    static final String WORKFLOW_FILE_WORK_ITEM = "tracker/workflow/workflow.xml";
    static final String WORKFLOW_FILE_MODULE = "documents/workflow/workflow.xml";
    /**
     * The testing folder comes from TestManagementService, so renaming that constant moves the
     * configuration file read here.
     */
    static final String TESTS_CONFIG_FILE = "testing/" + TestManagementService.TESTING_CONFIGURATION_FOLDER + "/configuration.xml";
    static final String WORKFLOW_FILE_TEST_RUN = "testing/configuration/workflow/workflow.xml";
    /** As the code's labels name the enumeration: "enum.testrun-selectTestCasesBy.option.<id>.label". */
    static final String SELECT_TEST_CASES_BY_ENUM_ID = "testrun-selectTestCasesBy";

    /** The plans' enumerations (as the administration pages name the status one). */
    static final String PLAN_STATUS_ENUM_ID = "plans/plan-status";
    /**
     * The "plans/" prefix is part of the id. These same strings key the Plan fields and the status
     * enumeration factory, so they must stay equal.
     */
    static final String PLAN_CALCULATION_TYPE_ENUM_ID = "plans/plan-calculation-type";

    private Part009Documents() {
    }

    /**
     * Must run after Part009, which registers the tracker service and owns FIELDS_CONFIG_PATH.
     * Registrations take effect one by one, and none made before an early return is undone.
     */
    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        IJobService jobService = platform.lookupService(IJobService.class);
        IDataService dataService = platform.lookupService(IDataService.class);
        IProjectService projectService = platform.lookupService(IProjectService.class);
        // builderService is dereferenced below without a null check, so a builder service must be
        // registered before start runs. Only trackerService is handled when absent.
        IBuilderService builderService = platform.lookupService(IBuilderService.class);
        // The cast ties this part to the RepositoryConfigService implementation. If another
        // IRepositoryConfigService is registered, start fails here with a ClassCastException. The
        // same holds for every cast of dataService to DataService below.
        RepositoryConfigService configService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);
        ITrackerService trackerService = platform.lookupService(ITrackerService.class);

        // documents parse their HTML with Jericho, which would log through log4j 2 (its pick where SLF4J binds to log4j);
        // log4j 1.2 is the served one, reached through SLF4J
        net.htmlparser.jericho.Config.LoggerProvider = net.htmlparser.jericho.LoggerProvider.SLF4J;
        log.info("Jericho HTML parser logs through SLF4J");

        // the fields of documents, as the host's prototype definition gives them: the link roles of the structure and of derived items
        TypeFactory types = TypeFactory.getInstance();
        ((DataService) dataService).registerKeyType("Module", "structureLinkRole", types.getEnumType("workitem-link-role"));
        ((DataService) dataService).registerKeyType("Module", "derivedFromLinkRole", types.getEnumType("workitem-link-role"));
        // and the work item types an old-style module allows, a list of options of the type enumeration (empty until set)
        ((DataService) dataService).registerKeyType("Module", "allowedWITypes", types.getListType("allowedWITypes", types.getEnumType("type")));
        // and the properties of a document's rendering layouts, structures also where a layout is read back
        StructureRegistry.registerField("ModuleRenderingLayout", "properties", "ModuleRenderingLayoutProperty");
        log.info("registered fields of Module");
        // the assignees of work items, a list of users (an unset one reads as empty, which the live plan update counts on)
        ((DataService) dataService).registerKeyType("WorkItem", "assignee", types.getListType("assignee", types.getReferenceType("User")));
        log.info("registered field assignee of WorkItem (list of User)");
        ((DataService) dataService).registerPrototype("Baseline", new BaselineFactory());
        log.info("registered prototype Baseline");
        ((DataService) dataService).registerPrototype("TimePoint", new TimePointFactory());
        ((DataService) dataService).registerKeyType("TimePoint", "time", types.getPrimitiveType(DateOnly.class));
        ((DataService) dataService).registerKeyType("TimePoint", "earliestPlannedStart", types.getPrimitiveType(DateOnly.class));
        for (String key : new String[] { "id", "name" }) {
            ((DataService) dataService).registerKeyType("TimePoint", key, types.getPrimitiveType(String.class));
        }
        ((DataService) dataService).registerKeyType("TimePoint", "description", types.getPrimitiveType(Text.class));
        ((DataService) dataService).registerKeyType("TimePoint", "closed", types.getPrimitiveType(Boolean.class));
        log.info("registered prototype TimePoint (fields time, earliestPlannedStart, id, name, description and closed)");
        // new plans take the tracker service from their factory
        PlanFactory planFactory = new PlanFactory();
        // The tracker service is set on the factory before the factory is registered, so no plan
        // is created through it before that. The value may still be null when no tracker service
        // is registered.
        planFactory.setTrackerService(trackerService);
        ((DataService) dataService).registerPrototype("Plan", planFactory);
        // the plan's records, as the host's prototype definition gives them: a list of PlanRecord structures
        StructureRegistry.registerField("Plan", "records.LIST", "PlanRecord");
        // Both the "records.LIST" path and the plain "records" path map to PlanRecord, and the
        // field is also marked as a list. All three are registered so the field resolves whichever
        // way its path is written.
        StructureRegistry.registerField("Plan", "records", "PlanRecord");
        // Marks records as a list field alongside its structure type.
        StructureRegistry.registerListField("Plan", "records");
        // the work item types a plan counts, a list (read as empty when unset)
        StructureRegistry.registerListField("Plan", "allowedTypes");
        StructureRegistry.registerFactory("PlanRecord", new PlanRecordFactory());
        // the plan's status and calculation type are enumeration fields (as the host's prototype definition gives them)
        ((DataService) dataService).registerKeyType("Plan", "status", types.getEnumType(PLAN_STATUS_ENUM_ID));
        ((DataService) dataService).registerKeyType("Plan", "calculationType", types.getEnumType(PLAN_CALCULATION_TYPE_ENUM_ID));
        // the other fields of plans that the web front's form, list and activities read: the work item types it counts (options of
        // the type enumeration) and its own values
        ((DataService) dataService).registerKeyType("Plan", "allowedTypes", types.getListType("allowedTypes", types.getEnumType("type")));
        for (String key : new String[] { "id", "name", "color", "prioritizationField", "estimationField" }) {
            ((DataService) dataService).registerKeyType("Plan", key, types.getPrimitiveType(String.class));
        }
        ((DataService) dataService).registerKeyType("Plan", "description", types.getPrimitiveType(Text.class));
        for (String key : new String[] { "startDate", "dueDate" }) {
            ((DataService) dataService).registerKeyType("Plan", key, types.getPrimitiveType(DateOnly.class));
        }
        for (String key : new String[] { "startedOn", "finishedOn", "created", "updated" }) {
            ((DataService) dataService).registerKeyType("Plan", key, types.getPrimitiveType(Date.class));
        }
        for (String key : new String[] { "defaultEstimate", "capacity" }) {
            ((DataService) dataService).registerKeyType("Plan", key, types.getPrimitiveType(Float.class));
        }
        ((DataService) dataService).registerKeyType("Plan", "sortOrder", types.getPrimitiveType(Integer.class));
        ((DataService) dataService).registerKeyType("Plan", "previousTimeSpent", types.getPrimitiveType(DurationTime.class));
        for (String key : new String[] { "isTemplate", "useReportFromTemplate" }) {
            ((DataService) dataService).registerKeyType("Plan", key, types.getPrimitiveType(Boolean.class));
        }
        ((DataService) dataService).registerKeyType("Plan", "project", types.getReferenceType("Project"));
        ((DataService) dataService).registerKeyType("Plan", "author", types.getReferenceType("User"));
        for (String key : new String[] { "parent", "template" }) {
            ((DataService) dataService).registerKeyType("Plan", key, types.getReferenceType("Plan"));
        }
        ((DataService) dataService).registerKeyType("Plan", "records", types.getListType("records", types.getStructType("PlanRecord")));
        ((DataService) dataService).registerEnumFactory(PLAN_STATUS_ENUM_ID,
                (enumId, contextId) -> new RepoBasedEnumeration(configService, Part009.FIELDS_CONFIG_PATH, enumId, contextId) {
                    @Override
                    protected IEnumOption createTypedWrapper(IEnumOption option) {
                        // Every option of the status enumeration is wrapped in StatusOpt, read per
                        // context from Part009.FIELDS_CONFIG_PATH.
                        return new StatusOpt(option);
                    }
                });
        log.info("registered prototype Plan (records as PlanRecord; status options of " + PLAN_STATUS_ENUM_ID + " as StatusOpt, calculation type "
                + PLAN_CALCULATION_TYPE_ENUM_ID + "; allowedTypes, a list of type options; its names, dates, numbers, flags, project, author,"
                + " parent, template and records)");
        // plans lie where the tracker's document layouter puts them, <project>/.cydevia/planning/plans/<id>/plan.xml (beside their
        // wiki page), and belong to the project of their context
        ((DataService) dataService).registerContextObjectFolder("Plan", ".cydevia/planning/plans", "project",
                contextId -> projectService.getGroupEntityForContextId(contextId).getUri());
        log.info("registered the folder of plans, .cydevia/planning/plans of their project");
        // baselines compare objects as the persistence engine's document module lists them in revisions
        Registration.service(log, platform, IPersistenceEngine.class, (DataService) dataService);
        // PrototypeService is built over the data service looked up above.
        Registration.service(log, platform, IPrototypeService.class, new PrototypeService(dataService));
        // the index's database, which the host's Guice module gives (plans compute their statistics with its SQL; a baselines
        // manager asks it whether history is kept)
        GuicePlatform.installModules(binder -> binder.bind(IDb.class).toInstance(new Db()));
        log.info("registered Guice binding of IDb (Db: SQL on an in-memory mirror of the stored objects, no history)");
        // how a test run selects its test cases (TestRun.selectTestCasesBy, as Part009 registers the field): options as SelectTestCasesByOpt
        ((DataService) dataService).registerEnumFactory(SELECT_TEST_CASES_BY_ENUM_ID,
                (enumId, contextId) -> new RepoBasedEnumeration(configService, Part009.FIELDS_CONFIG_PATH, enumId, contextId) {
                    @Override
                    protected IEnumOption createTypedWrapper(IEnumOption option) {
                        return new SelectTestCasesByOpt(option);
                    }
                });
        log.info("registered enumeration factory RepoBasedEnumeration for " + SELECT_TEST_CASES_BY_ENUM_ID + " (options as SelectTestCasesByOpt)");

        // configurations
        configService.registerDataHandler("calendars.config", CALENDARS_FILE, new WorkingCalendarsDataHandler());
        log.info("registered data handler WorkingCalendarsDataHandler for configuration calendars.config (.cydevia/" + CALENDARS_FILE
                + ", a user's own in .cydevia/users/<user>/" + CALENDARS_FILE + ")");
        // the reports' handler merges no files: each context reads one (its own, else the nearest outer one)
        configService.registerDataHandler("builder:workitem-reports", BUILD_WORK_ITEM_REPORTS_FILE, new BuildWorkItemReportsDataHandler(), false);
        log.info("registered data handler BuildWorkItemReportsDataHandler for configuration builder:workitem-reports (.cydevia/"
                + BUILD_WORK_ITEM_REPORTS_FILE + ", a context's own or the nearest outer one)");
        // the role of a build's linked work items: an enumeration whose options are the link roles of the report configurations
        // (BuildWorkItemLinkRoleEnumFactory); no file names its id (the host's prototype definition of Build would), so it is
        // a plain one saying what it is, and no enumeration file is read under it
        ((DataService) dataService).registerEnumFactory(BUILD_WORK_ITEM_LINK_ROLE_ENUM_ID, new BuildWorkItemLinkRoleEnumFactory(configService));
        ((DataService) dataService).registerKeyType("Build", "linkedWorkItems.LIST.role", types.getEnumType(BUILD_WORK_ITEM_LINK_ROLE_ENUM_ID));
        ((DataService) dataService).registerKeyType("BuildLinkedWorkItem", "role", types.getEnumType(BUILD_WORK_ITEM_LINK_ROLE_ENUM_ID));
        log.info("registered enumeration factory BuildWorkItemLinkRoleEnumFactory for " + BUILD_WORK_ITEM_LINK_ROLE_ENUM_ID
                + " (field linkedWorkItems.LIST.role of Build, role of BuildLinkedWorkItem; options from the build work item reports)");
        // 009's build extenders, run when a build finishes (as 002's own in its builder.xml): the work items its reports find
        // linked to the build, its xUnit results imported
        java.util.Set<com.cydevia.alm.builder.spi.IBuildExtenderRepository.Hook> finishedBuild = new java.util.HashSet<>(java.util.Arrays.asList(
                com.cydevia.alm.builder.spi.IBuildExtenderRepository.Hook.HOOK_FINISHED, com.cydevia.alm.builder.spi.IBuildExtenderRepository.Hook.HOOK_BUILD));
        builderService.getBuildExtenderRepository().registerExtender(
                new com.cydevia.alm.tracker.internal.buildreports.WorkItemReportsBuildExtender(configService, trackerService, builderService), finishedBuild);
        com.cydevia.alm.tracker.internal.testing.XUnitBuildExtender xUnitBuildExtender = new com.cydevia.alm.tracker.internal.testing.XUnitBuildExtender();
        // The project service is set before registration, so the extender has it from its first
        // run.
        xUnitBuildExtender.setProjectService(projectService);
        builderService.getBuildExtenderRepository().registerExtender(xUnitBuildExtender, finishedBuild);
        log.info("registered build extenders WorkItemReportsBuildExtender, XUnitBuildExtender (hooks FINISHED BUILD)");
        configService.registerDataHandler(TestManagementService.TESTS_CONFIG, TESTS_CONFIG_FILE, new TestsConfigurationDataHandler());
        log.info("registered data handler TestsConfigurationDataHandler for configuration " + TestManagementService.TESTS_CONFIG
                + " (.cydevia/" + TESTS_CONFIG_FILE + ")");
        registerWorkflowConfig(configService, "WorkItem", WORKFLOW_FILE_WORK_ITEM);
        registerWorkflowConfig(configService, "Module", WORKFLOW_FILE_MODULE);
        registerWorkflowConfig(configService, "TestRun", WORKFLOW_FILE_TEST_RUN);

        // managers the tracker hands out (the tracker service, where Part009 registered it, takes them as well)
        PlanningManager planningManager = new PlanningManager();
        Registration.service(log, platform, IPlanningManager.class, planningManager);
        // An existing time points manager on the tracker service is reused, so the platform
        // registry and the tracker hand out the same instance. A new one is built only when there
        // is none, and then with a tracker service that may be null.
        ITimePointsManager timePointsManager = trackerService != null && trackerService.getTimePointsManager() != null
                ? trackerService.getTimePointsManager() : new TimePointsManager(trackerService);
        Registration.service(log, platform, ITimePointsManager.class, timePointsManager);

        ContributionsManager contributionsManager = createContributionsManager();
        // The contributions manager is built first because the workflow manager takes it in its
        // constructor.
        WorkflowManager workflowManager = new WorkflowManager(trackerService, configService, contributionsManager);
        workflowManager.setTxService(platform.lookupService(ITransactionService.class));
        Registration.service(log, platform, IWorkflowManager.class, workflowManager);
        // Only the concrete TrackerService takes these managers. Any other ITrackerService
        // implementation keeps its own, while the registry still holds the ones created here.
        if (trackerService instanceof TrackerService) {
            TrackerService tracker = (TrackerService) trackerService;
            tracker.setPlanningManager(planningManager);
            tracker.setTimePointsManager(timePointsManager);
            // this workflow manager holds the contributions and runs initial actions on commit (its transaction service)
            tracker.setWorkflowManager(workflowManager);
            log.info("set planning, time points and workflow managers on the tracker service");
        }
        // the test management service: Guice's (TrackerModule, installed by Part009) where there is one
        ITestManagementService testService = GuicePlatform.getGlobalInjector().getExistingBinding(Key.get(ITestManagementService.class)) != null
                ? GuicePlatform.getGlobalInjector().getInstance(ITestManagementService.class) : null;
        // Guice's binding wins when it exists. Building the service by hand is only a fallback and
        // needs a tracker service, so with neither, testService stays null.
        if (testService == null && trackerService != null) {
            testService = new TestManagementService(trackerService, configService, jobService, platform.lookupService(ClusterService.class));
        }
        if (testService != null) {
            Registration.service(log, platform, ITestManagementService.class, testService);
        } else {
            log.warn("no tracker service registered: no test management service");
        }

        // work reports
        WorkReportsLocationHandler locationHandler = new WorkReportsLocationHandler();
        locationHandler.setProjectService(projectService);
        locationHandler.setReportsRepository(builderService.getReportsRepository());
        Registration.service(log, platform, IReportsLocationHandler.class, locationHandler);
        WorkReportManager workReportManager = new WorkReportManager();
        // The job service and location handler are set before registration, so the registered
        // manager already has both.
        workReportManager.setJobService(jobService);
        workReportManager.setLocationHandler(locationHandler);
        Registration.service(log, platform, IWorkReportManager.class, workReportManager);
        // the work report job writes its report (an Excel sheet) with the creator it looks up
        WorkReportCreator workReportCreator = new WorkReportCreator();
        workReportCreator.setTrackerService(trackerService);
        workReportCreator.setProjectService(projectService);
        workReportCreator.setExportHelper(new DefaultExportHelper());
        // Calendar.getInstance() takes the JVM's default time zone and locale as they stand at
        // start.
        workReportCreator.setCalendar(Calendar.getInstance());
        Registration.service(log, platform, IWorkReportCreator.class, workReportCreator);

        // job units
        UpdatePlanJobUnitFactory updatePlan = new UpdatePlanJobUnitFactory();
        updatePlan.setBuilderService(builderService);
        updatePlan.setSchedulerService(platform.lookupService(IJobSchedulerService.class));
        Registration.jobUnit(log, jobService, updatePlan);
        UpdatePlanRefreshIndexJobUnitFactory refreshIndex = new UpdatePlanRefreshIndexJobUnitFactory();
        refreshIndex.setDataService(dataService);
        refreshIndex.setBuilderService(builderService);
        refreshIndex.setObjectResolver(platform.lookupService(IObjectResolver.class));
        Registration.jobUnit(log, jobService, refreshIndex);
        Registration.jobUnit(log, jobService, new BaselineJobUnitFactory());
        WorkReportJobUnitFactory workReport = new WorkReportJobUnitFactory();
        workReport.setTrackerService(trackerService);
        Registration.jobUnit(log, jobService, workReport);
        Registration.jobUnit(log, jobService, new XUnitFileSimpleJobFactory());
        // migration.testSteps: Part009 registers it
        SignatureStatesRefreshJob refreshSignatureStates = new SignatureStatesRefreshJob();
        refreshSignatureStates.setDataService(dataService);
        Registration.jobUnit(log, jobService, refreshSignatureStates);
        Registration.jobUnit(log, jobService, new VariantManagementJob());

        // DeleteTestRunsJob and VariantManagementService take their members from Guice, which Java 17 lets generate classes
        // only where java.base opens java.lang to it (--add-opens java.base/java.lang=ALL-UNNAMED)
        if (!Object.class.getModule().isOpen("java.lang", GuicePlatform.class.getModule())) {
            log.warn("job unit cydevia.jobs.testruns.delete and service IVariantManagementService not registered: start the JVM with --add-opens java.base/java.lang=ALL-UNNAMED");
            // Returning here skips every registration below this check, not only the two the
            // warning names. Anything that does not need Guice-generated classes must be
            // registered above it, or it silently goes missing on a JVM started without the
            // option.
            return;
        }
        DeleteTestRunsJob deleteTestRuns = new DeleteTestRunsJob();
        deleteTestRuns.setProjectService(projectService);
        // testService is null here when no tracker service is registered and Guice binds none. The
        // job is still registered with it.
        deleteTestRuns.setTestManagementService(testService);
        Registration.jobUnit(log, jobService, deleteTestRuns);

        // variant management: the service takes its IVariantManagementProvider from Guice, where the host's variant management
        // plug-in binds one; of the parts only 009 holds one, DummyVariantManagementProvider (a document's first work items)
        GuicePlatform.installModules(binder -> binder.bind(IVariantManagementProvider.class).to(DummyVariantManagementProvider.class));
        log.info("registered Guice binding of IVariantManagementProvider (DummyVariantManagementProvider)");
        VariantManagementService variantManagement = new VariantManagementService();
        variantManagement.setTrackerService(trackerService);
        Registration.service(log, platform, IVariantManagementService.class, variantManagement);
    }

    /**
     * Registers one workflow configuration for a prototype, read from the given file below
     * .cydevia, and logs the per-type file name.
     */
    private static void registerWorkflowConfig(RepositoryConfigService configService, String prototype, String file) {
        // The configuration id comes from the prototype name, not from the file path.
        String configId = WorkflowManager.getConfigId(prototype);
        configService.registerDataHandler(configId, file, new WorkflowConfigDataHandler());
        // For "tracker/workflow/workflow.xml" the last slash is at index 16, so the substring is
        // "workflow.xml" and the logged per-type name is "<type>-workflow.xml". A path without a
        // slash gives -1 + 1 = 0, so the whole name is used.
        log.info("registered data handler WorkflowConfigDataHandler for configuration " + configId + " (.cydevia/" + file + ", per type <type>-" + file.substring(file.lastIndexOf('/') + 1) + ")");
    }

    /** The workflow conditions, functions, validators and signature policies, each under its class's simple name, for any prototype
     *  (RequiredFieldsCondition is left out: it takes its fields in its constructor, so no configuration can name it). */
    private static ContributionsManager createContributionsManager() {
        ContributionsManager manager = new ContributionsManager();
        manager.setConditionsList(holders(ApprovalStatusCondition.class, AtLeastOneApprovedAndNooneDisapprovedCondition.class,
                ContainsNoMatchingWorkItemsCondition.class, FieldNonEmptyCondition.class, LinkedWorkItemCondition.class,
                LinkedWorkItemsStatusCondition.class, RoleCondition.class));
        manager.setFunctionsList(holders(AddDefaultApprovals.class, AddDefaultSignersFunction.class, ChangeFieldFunction.class,
                ClearFieldFunction.class, CreateLinkedWorkItemFunction.class, ExecuteTest.class, ExecuteTestInTestRun.class,
                InvokeActionFunction.class, LinkedWorkitemsFunction.class, MarkWorkflowSignaturesAsObsoleteFunction.class,
                ResetApprovalsStatus.class, ResetSignaturesVerdictFunction.class, SetDateFunction.class));
        manager.setValidatorsList(holders(FieldNotCleanValidator.class));
        manager.setSignaturePoliciesList(holders(AllPolicy.class, AtLeastOnePolicy.class));
        log.info("registered workflow contributions (conditions, functions, validators, signature policies)");
        return manager;
    }

    /**
     * Builds a fresh holder per class and keeps the order of the arguments. Called with no
     * classes, it returns an empty list.
     */
    private static List<ContributionHolder> holders(Class<?>... classes) {
        List<ContributionHolder> result = new ArrayList<>();
        for (Class<?> clazz : classes) {
            ContributionHolder holder = new ContributionHolder();
            // "*" offers every contribution to every prototype. The name is the class's simple
            // name, which workflow configurations refer to, so renaming one of these classes
            // changes the name their files must use.
            holder.setPrototype("*");
            holder.setName(clazz.getSimpleName());
            holder.setClazz(clazz);
            result.add(holder);
        }
        return result;
    }
}
